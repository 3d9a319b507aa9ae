package ru.albeno.mtrade;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import java.lang.reflect.Field;
import java.util.Locale;
import java.util.UUID;

public class DataExchange {

	/**
	 * Parses the nomenclature text and bulk-inserts it. The first line is the version, the second
	 * an unused integer, and then come records that each begin after a "@@@" line. Number format
	 * errors propagate to the caller.
	 */
	static boolean importNomenclature(ContentResolver resolver, MyDatabase database, String txt, boolean isIncremental
	) {
		// Очистка всей номенклатуры
		if (!isIncremental) {
			// A full load replaces the whole nomenclature. An incremental load only adds rows and
			// applies "@@@#" deletions.
			resolver.delete(MTradeContentProvider.NOMENCLATURE_URI, null, null);
		}

		final int BATCH_SIZE = 300;
		ContentValues[] cvBatch = new ContentValues[BATCH_SIZE];
		int cvBatchIdx = 0;

		AppState appState = AppState.getInstance();
		MyDatabase.NomenclatureRecord rec = new MyDatabase.NomenclatureRecord();
		
	    boolean isFinished = false;  // закончена ли загрузка
	    int fileLine = -109;  // номер текущей строки записи
		
	    String lines[] = txt.split("\n");
	    for (String eachLine : lines) {
	    	if (isFinished)
	    		break;  // Работа окончена

	    	eachLine = eachLine.replace("\r", "");	    	

	    	// Empty lines are skipped only before the version line. Later they count as fields.
	    	if (eachLine.isEmpty() && fileLine == -109) {
	    		// Пропуск пустых строк в начале
	    		continue;
	    	}
	    	
	    	if (eachLine.equals("@@@")) {
				// Записать запись в базу
				if ((fileLine >= 13 && rec.isFolder == 2) || (fileLine >= 5 && rec.isFolder == 1)) {
					// Заменим пока вместо процента ноль
					rec.descr = rec.descr.replace("%", "0");


					ContentValues cv = new ContentValues();
					cv.clear();

					cv.put("id", rec.id.value);
					cv.put("code", rec.code);
					cv.put("isFolder", rec.isFolder);
					cv.put("parent_id", rec.parentId.value);
					cv.put("descr", rec.descr);
					// Lower-casing uses the device's default locale.
					cv.put("descr_lower", rec.descr.toLowerCase(Locale.getDefault()));
					cv.put("descrFull", rec.descrFull);
					cv.put("quant_1", rec.quant1);
					cv.put("quant_2", rec.quant2);
					cv.put("edizm_1_id", rec.edizm1Id.value);
					cv.put("edizm_2_id", rec.edizm2Id.value);
					cv.put("quant_k_1", rec.quantK1);
					cv.put("quant_k_2", rec.quantK2);
					cv.put("opt_price", rec.optPrice);
					cv.put("m_opt_price", rec.mOptPrice);
					cv.put("rozn_price", rec.roznPrice);
					cv.put("incom_price", rec.incomPrice);
					cv.put("IsInPrice", rec.isInPrice);
					cv.put("flagWithoutDiscont", rec.flagWithoutDiscont);
					cv.put("weight_k_1", rec.weightK1);
					cv.put("weight_k_2", rec.weightK2);
					cv.put("min_quantity", rec.minQuantity);
					cv.put("multiplicity", rec.multiplicity);
					cv.put("required_sales", rec.requiredSales);
					cv.put("flags", rec.flags);
					cv.put("order_for_sorting", rec.orderForSorting);
					cv.put("group_of_analogs", rec.groupOfAnalogs);
					cv.put("nomenclature_color", rec.nomenclatureColor);
					cv.put("image_file", "");
					cv.put("image_file_checksum", 0);
					cv.put("image_width", 0);
					cv.put("image_height", 0);
					cv.put("image_file_size", 0);

					cvBatch[cvBatchIdx] = cv;
					cvBatchIdx++;
					if (cvBatchIdx >= BATCH_SIZE) {
						resolver.bulkInsert(MTradeContentProvider.NOMENCLATURE_URI, cvBatch);
						cvBatchIdx = 0;
					}


					rec.optPrice = rec.mOptPrice = rec.roznPrice = rec.incomPrice = 0;
					rec.isInPrice = 0;
					rec.weightK1 = rec.weightK2 = 0;
				}

	    		// "@@@" both closes the previous record and starts the next one. The following
	    		// line is case 0, the id.
	    		fileLine = 0;
	    	} else {
	    		// Маркер удаления элемента при частичной загрузке номенклатуры
                if (isIncremental && eachLine.length() > 4 && eachLine.substring(0, 4).equals("@@@#")) {
                    resolver.delete(MTradeContentProvider.NOMENCLATURE_URI, "id=?", new String[]{eachLine.substring(4)});
                    // The marker replaces "@@@". The next line is read as the id of a new record,
                    // because the ++ below is not reached on this path.
                    fileLine = 0;  // Начало новой записи
                } else {
                    switch (fileLine) {
                        case -109:
                            // Версия файла
                            if (isIncremental) {
                                int version = Integer.parseInt(eachLine);
                                // Only a newer version, or a negative one, is loaded. A version
                                // equal to or older than the stored one stops the parse before any
                                // record.
                                if ((database.version < version) || version < 0) {
                                    if (version < 0) {
                                        // Отрицательная версия - полная перезагрузка номенклатуры
                                        database.version = -version;
                                        resolver.delete(MTradeContentProvider.NOMENCLATURE_URI, null, null);  // Удаление всей номенклатуры
                                        // After a negative version the load is treated as a full
                                        // one, so "@@@#" deletion markers that follow are not
                                        // acted on.
                                        isIncremental = false;
                                    } else {
                                    	database.version = version;
                                    }
                                } else {
                                    // Эта версия уже загружалась
                                    isFinished = true;
                                }
                            } else {
                                // Полная загрузка номенклатуры
                            	database.version = Integer.parseInt(eachLine);
                            }
                            break;
                        // The second header line must be an integer but is not stored. Any further
                        // lines before the first "@@@" fall to default and are ignored.
                        case -108:
                            // Значение не используется
                            Integer.parseInt(eachLine);
                            break;
                        case 0:
                            rec.reset();
                            rec.id = new MyDatabase.MyID(eachLine);
                            break;
                        case 1:
                            rec.isFolder = Integer.parseInt(eachLine);
                            break;
                        case 2:
                            rec.parentId = new MyDatabase.MyID(eachLine);
                            // An empty parent means the item is at the top level.
                            if (rec.parentId.isEmpty()) {
                                rec.parentId = new MyDatabase.MyID();  // Верхний уровень
                            }
                            break;
                        case 3:
                            rec.code = new String(eachLine);
                            break;
                        case 4:
                            rec.descr = new String(eachLine);
                            break;
                        case 5:
                            rec.descrFull = new String(eachLine);

                            // Если это папка, то пропускаем оставшиеся строки
                            if (rec.isFolder == 1) {
                                fileLine = 113;
                            }

                            break;
                        case 6:
                            rec.quant1 = new String(eachLine);

                            break;
                        case 7:
                            rec.quant2 = new String(eachLine);

                            break;
                        case 8:
                            rec.quantK1 = Double.parseDouble(eachLine);
                            break;
                        case 9:
                            rec.quantK2 = Double.parseDouble(eachLine);
                            break;
                        case 10:
                            // Может быть число или ID
                            if (appState.settings.isPriceMode) {
                            	rec.optPrice = Double.parseDouble(eachLine);
                            } else {
                            	rec.edizm1Id = new MyDatabase.MyID(eachLine);
                            }
                            break;
                        case 11:
                            if (appState.settings.isPriceMode) {
                            	rec.mOptPrice = Double.parseDouble(eachLine);
                            } else {
                            	rec.edizm2Id = new MyDatabase.MyID(eachLine);
                            }
                            break;
                        case 12:
                            if (appState.settings.isPriceMode) {
                            	rec.roznPrice = Double.parseDouble(eachLine);
                            }
                            break;
                        case 13:
                            if (appState.settings.isPriceMode) {
                            	rec.incomPrice = Double.parseDouble(eachLine);
                            }
                            break;
                        case 14:
                        	rec.isInPrice = Integer.parseInt(eachLine);
                            break;
                        case 15:
                        	rec.flagWithoutDiscont = Integer.parseInt(eachLine);
                            break;
                        case 16:
                            rec.weightK1 = Double.parseDouble(eachLine);
                            break;
                        case 17:
                            rec.weightK2 = Double.parseDouble(eachLine);

                            rec.minQuantity = 0;
                            rec.multiplicity = 0;
                            rec.flags = 0;
                            rec.nomenclatureColor = 0;
                            break;
                        case 18:
                            rec.minQuantity = Double.parseDouble(eachLine);
                            break;
                        case 19:
                            rec.multiplicity = Double.parseDouble(eachLine);
                            break;
                        case 20:
                            rec.requiredSales = Double.parseDouble(eachLine);
                            break;
                        case 21:
                            // Либо число, либо число; число
                            int pos = eachLine.indexOf(';');
                            if (pos == -1) {
                                rec.flags = Integer.parseInt(eachLine);
                                rec.nomenclatureColor = 0;
                            } else {
                                rec.flags = Integer.parseInt(eachLine.substring(0, pos));
                                rec.nomenclatureColor = Integer.parseInt(eachLine.substring(pos + 1));
                            }
                            break;
                        case 114:
                        	rec.isInPrice = Integer.parseInt(eachLine);
                            break;
                        case 115:
                            rec.groupOfAnalogs = Integer.parseInt(eachLine);
                            break;
                        default:
                            break;
                    }
                    ++fileLine;  // Переход к следующей строке
                }
	    	}
	    }
		
	    // Пришли к последней строке файла
	    // Записать запись в базу
	    if ((fileLine >= 13 && rec.isFolder == 2) || (fileLine >= 5 && rec.isFolder == 1)) {
			// Заменим пока вместо процента ноль
			rec.descr = rec.descr.replace("%", "0");


			ContentValues cv = new ContentValues();
			cv.clear();

			cv.put("id", rec.id.value);
			cv.put("code", rec.code);
			cv.put("isFolder", rec.isFolder);
			cv.put("parent_id", rec.parentId.value);
			cv.put("descr", rec.descr);
			cv.put("descr_lower", rec.descr.toLowerCase(Locale.getDefault()));
			cv.put("descrFull", rec.descrFull);
			cv.put("quant_1", rec.quant1);
			cv.put("quant_2", rec.quant2);
			cv.put("edizm_1_id", rec.edizm1Id.value);
			cv.put("edizm_2_id", rec.edizm2Id.value);
			cv.put("quant_k_1", rec.quantK1);
			cv.put("quant_k_2", rec.quantK2);
			cv.put("opt_price", rec.optPrice);
			cv.put("m_opt_price", rec.mOptPrice);
			cv.put("rozn_price", rec.roznPrice);
			cv.put("incom_price", rec.incomPrice);
			cv.put("IsInPrice", rec.isInPrice);
				cv.put("flagWithoutDiscont", rec.flagWithoutDiscont);
			cv.put("weight_k_1", rec.weightK1);
			cv.put("weight_k_2", rec.weightK2);
			cv.put("min_quantity", rec.minQuantity);
			cv.put("multiplicity", rec.multiplicity);
			cv.put("required_sales", rec.requiredSales);
			cv.put("flags", rec.flags);
			cv.put("order_for_sorting", rec.orderForSorting);
			cv.put("group_of_analogs", rec.groupOfAnalogs);
			cv.put("nomenclature_color", rec.nomenclatureColor);
			cv.put("image_file", "");
			cv.put("image_file_checksum", 0);
			cv.put("image_width", 0);
			cv.put("image_height", 0);
			cv.put("image_file_size", 0);


			cvBatch[cvBatchIdx] = cv;
			cvBatchIdx++;
			if (cvBatchIdx >= BATCH_SIZE) {
				resolver.bulkInsert(MTradeContentProvider.NOMENCLATURE_URI, cvBatch);
				cvBatchIdx = 0;
			}
		}

		// Записываем оставшиеся
		if (cvBatchIdx > 0) {
			// bulkInsert takes the whole array, and slots past cvBatchIdx hold null or entries
			// already inserted. Only the filled part is copied. For example, 650 records give
			// inserts of 300, 300 and 50.
			ContentValues[] cvBatchLast = new ContentValues[cvBatchIdx];
			for (int i = 0; i < cvBatchIdx; i++)
				cvBatchLast[i] = cvBatch[i];
			resolver.bulkInsert(MTradeContentProvider.NOMENCLATURE_URI, cvBatchLast);
		}
		
		ContentValues cvParam = new ContentValues();
		cvParam.clear();
		cvParam.put("param", "NOMENCLATURE");
		cvParam.put("ver", database.version);
		// The version row is written even when the parse stopped on an already loaded version.
		resolver.insert(MTradeContentProvider.VERSIONS_URI, cvParam);
		
		return true;
	}
	
	/**
	 * Fills order from the refund row with _id = orderId and its lines. Returns false when the
	 * query fails or no row matches. In that case order is left unchanged.
	 */
	static boolean loadRefund(ContentResolver resolver, MyDatabase.RefundRecord order, long orderId) {
		Cursor cursor = resolver.query(
			MTradeContentProvider.REFUNDS_URI,
			null,
			"_id=?",
			new String[] { Long.toString(orderId) },
			"datedoc desc"
		);
		if (cursor != null) {
			int iUid = cursor.getColumnIndex("uid");
			int iVersion = cursor.getColumnIndex("version");
			int iVersionAck = cursor.getColumnIndex("version_ack");
			int iVersionPDA = cursor.getColumnIndex("versionPDA");
			int iVersionPDAAck = cursor.getColumnIndex("versionPDA_ack");
			int iID = cursor.getColumnIndex("id");
			int iNumdoc = cursor.getColumnIndex("numdoc");
			int iDatedoc = cursor.getColumnIndex("datedoc");
			int iClientId = cursor.getColumnIndex("client_id");
			int iAgreementId = cursor.getColumnIndex("agreement_id");
			int iDistrPointId = cursor.getColumnIndex("distr_point_id");
			int iComment = cursor.getColumnIndex("comment");
			int iCommentClosing = cursor.getColumnIndex("comment_closing");
			int iClosedNotFull = cursor.getColumnIndex("closed_not_full");
			int iCuratorId = cursor.getColumnIndex("curator_id");
			int iDateCoord = cursor.getColumnIndex("datecoord");
			int iLatitude = cursor.getColumnIndex("latitude");
			int iLongitude = cursor.getColumnIndex("longitude");
			int iDateCreation = cursor.getColumnIndex("datecreation");
			int iGpsState = cursor.getColumnIndex("gpsstate");
			int iGpsAccuracy = cursor.getColumnIndex("gpsaccuracy");
			int iAcceptCoord = cursor.getColumnIndex("accept_coord");
			int iDontNeedSend = cursor.getColumnIndex("dont_need_send");
			int iStockId = cursor.getColumnIndex("stock_id");
			int iWeightDoc = cursor.getColumnIndex("weight_doc");
			int iTradeType = cursor.getColumnIndex("trade_type");
			int iBW = cursor.getColumnIndex("bw");
			int iState = cursor.getColumnIndex("state");
			int iShippingType = cursor.getColumnIndex("shipping_type");

			if (cursor.moveToNext()) {
				// Lines are cleared only once the header row is found, so lines already in order
				// are not merged with the loaded ones.
				order.lines.clear();

				// uid must be a valid UUID string. numdoc, datedoc, comment, comment_closing and
				// datecoord must be non-null, since new String(null) throws.
				order.uid = UUID.fromString(cursor.getString(iUid));
				order.version = cursor.getInt(iVersion);
				order.version_ack = cursor.getInt(iVersionAck);
				order.versionPDA = cursor.getInt(iVersionPDA);
				order.versionPDA_ack = cursor.getInt(iVersionPDAAck);
				order.id = new MyDatabase.MyID(cursor.getString(iID));
				order.numdoc = new String(cursor.getString(iNumdoc));
				order.datedoc = new String(cursor.getString(iDatedoc));
				order.client_id = new MyDatabase.MyID(cursor.getString(iClientId));
				order.agreement_id = new MyDatabase.MyID(cursor.getString(iAgreementId));
				order.distr_point_id = new MyDatabase.MyID(cursor.getString(iDistrPointId));
				order.comment = new String(cursor.getString(iComment));
				order.comment_closing = new String(cursor.getString(iCommentClosing));
				order.closed_not_full = cursor.getInt(iClosedNotFull);
				order.curator_id = new MyDatabase.MyID(cursor.getString(iCuratorId));
				order.datecoord = new String(cursor.getString(iDateCoord));
				order.latitude = cursor.getDouble(iLatitude);
				order.longitude = cursor.getDouble(iLongitude);
				order.datecreation = cursor.getString(iDateCreation);
				order.gpsstate = cursor.getInt(iGpsState);
				order.gpsaccuracy = cursor.getDouble(iGpsAccuracy);
				order.accept_coord = cursor.getInt(iAcceptCoord);
				order.dont_need_send = cursor.getInt(iDontNeedSend);
				order.stock_id = new MyDatabase.MyID(cursor.getString(iStockId));
				order.weightDoc = cursor.getDouble(iWeightDoc);
				order.trade_type = tradeTypeFromCode(cursor.getInt(iTradeType));
				order.bw = bwFromCode(cursor.getInt(iBW));
				order.state = E_REFUND_STATE.fromValue(cursor.getInt(iState));
				order.shippingType = cursor.getInt(iShippingType);

				cursor.close();
			} else {
				return false;
			}
		} else {
			return false;
		}

		// Грузим линии
		cursor = resolver.query(
			MTradeContentProvider.REFUND_LINES_URI,
			null,
			"refund_id=?",
			new String[] { Long.toString(orderId) },
			"refundsLines._id ASC"
		);
		if (cursor != null) {
			int iNomenclatureId = cursor.getColumnIndex("nomenclature_id");
			int iQuantityRequested = cursor.getColumnIndex("quantity_requested");
			int iQuantity = cursor.getColumnIndex("quantity");
			int iCoefficient = cursor.getColumnIndex("k");
			int iUnit = cursor.getColumnIndex("ed");
			int iDescription = cursor.getColumnIndex("nomencl_descr");
			int iFlags = cursor.getColumnIndex("flags");
			int iWeightK1 = cursor.getColumnIndex("nomencl_weight_k_1");
			cursor.getColumnIndex("nomencl_node_id");
			cursor.getColumnIndex("shipping_time");
			int iCommentInLine = cursor.getColumnIndex("comment_in_line");

			while (cursor.moveToNext()) {
				MyDatabase.RefundLineRecord orderLine = new MyDatabase.RefundLineRecord();

				orderLine.nomenclatureId = new MyDatabase.MyID(cursor.getString(iNomenclatureId));
				orderLine.quantityRequested = cursor.getDouble(iQuantityRequested);
				orderLine.quantity = cursor.getDouble(iQuantity);
				orderLine.coefficient = cursor.getDouble(iCoefficient);
				orderLine.unit = cursor.getString(iUnit);
				orderLine.nomenclDescr = cursor.getString(iDescription);
				orderLine.flags = cursor.getInt(iFlags);
				orderLine.weightK1 = cursor.getDouble(iWeightK1);
				orderLine.commentInLine = cursor.getString(iCommentInLine);

				order.lines.add(orderLine);
			}

			cursor.close();
		}

		return true;
	}

	@SuppressWarnings("unchecked")
	static ContentValues buildValuesFromFields(MyDatabase.OrderRecord order, String[] fields) {
		ContentValues cv = new ContentValues();

		for (String fname : fields) {
			boolean fieldHandled = false;

			try {
				boolean fieldReflectionSuccess = false;

				// Поиск поля в классе и его предках
				Class someClass = order.getClass();
				Class superClass = someClass.getSuperclass();
				Field field = null;
				// Searches the class and then its ancestors, stopping before Object's own fields.
				while (field == null && superClass != null) {
					try {
						field = someClass.getDeclaredField(fname);
						fieldReflectionSuccess = true;
					} catch (NoSuchFieldException e) {
						someClass = superClass;
						superClass = someClass.getSuperclass();
					}
				}
				// When no class has the field, this call throws NoSuchFieldException, and the name
				// is skipped below.
				if (!fieldReflectionSuccess)
					field = someClass.getDeclaredField(fname);

				field.setAccessible(true);

				Class fType = field.getType();

				if (Long.class.equals(fType) || long.class.equals(fType)) {
					cv.put(fname, field.getLong(order));
					fieldHandled = true;
				} else
				if (Integer.class.equals(fType) || int.class.equals(fType)) {
					cv.put(fname, field.getInt(order));
					fieldHandled = true;
				} else
				if (Double.class.equals(fType) || double.class.equals(fType)) {
					cv.put(fname, field.getDouble(order));
					fieldHandled = true;
				} else
				if (Float.class.equals(fType) || float.class.equals(fType)) {
					cv.put(fname, field.getFloat(order));
					fieldHandled = true;
				} else
				if (Short.class.equals(fType) || short.class.equals(fType)) {
					// short values are widened and stored as Integer.
					cv.put(fname, field.getInt(order));
					fieldHandled = true;
				} else
				if (Short.class.equals(fType) || short.class.equals(fType)) {
					cv.put(fname, field.getInt(order));
					fieldHandled = true;
				} else
				if (Boolean.class.equals(fType) || boolean.class.equals(fType)) {
					cv.put(fname, field.getBoolean(order));
					fieldHandled = true;
				} else
				if (Byte.class.equals(fType) || byte.class.equals(fType)) {
					cv.put(fname, field.getByte(order));
					fieldHandled = true;
				} else
				if (E_BW.class.equals(fType)) {
					// Enum fields are stored as their integer codes.
					E_BW bw = (E_BW)field.get(order);
					int code = bwToCode(bw);
					cv.put(fname, code);
					fieldHandled = true;
				} else
				if (E_TRADE_TYPE.class.equals(fType)) {
					E_TRADE_TYPE tt = (E_TRADE_TYPE)field.get(order);
					int code = tradeTypeCode(tt);
					cv.put(fname, code);
					fieldHandled = true;
				}

				if (!fieldHandled) {
					// Все остальное заносим как строку
					cv.put(fname, field.get(order).toString());
					fieldHandled = true;
				}
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
			if (!fieldHandled) {
				String s = "Update, skipped field = " + fname;
			}
		}

		return cv;
	}
}
