package ru.albeno.mtrade;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Xml;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;
import ru.albeno.mtrade.MyDatabase.ClientPriceRecord;
import ru.albeno.mtrade.MyDatabase.ClientRecord;
import ru.albeno.mtrade.MyDatabase.MyID;
import ru.albeno.mtrade.MyDatabase.RefundLineRecord;
import ru.albeno.mtrade.MyDatabase.RefundRecord;

/**
 * Helpers that turn line-based exchange text into provider rows and write outgoing documents as
 * text lines or XML.
 */
// Import and export of trade data.
/**
 * Static import routines that fill content provider tables from exchange data and record each
 * table's loaded version as a row in PARAMS.
 */
/**
 * Imports exchange files into the content provider and loads single messages and orders from it.
 */
/**
 * Static helpers that read documents and import exchange text through a ContentResolver.
 */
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
			resolver.delete(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, null, null);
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
						resolver.bulkInsert(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, cvBatch);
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
                    resolver.delete(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, "id=?", new String[]{eachLine.substring(4)});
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
                                if ((database.nomenclatureVersion < version) || version < 0) {
                                    if (version < 0) {
                                        // Отрицательная версия - полная перезагрузка номенклатуры
                                        database.nomenclatureVersion = -version;
                                        resolver.delete(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, null, null);  // Удаление всей номенклатуры
                                        // After a negative version the load is treated as a full
                                        // one, so "@@@#" deletion markers that follow are not
                                        // acted on.
                                        isIncremental = false;
                                    } else {
                                    	database.nomenclatureVersion = version;
                                    }
                                } else {
                                    // Эта версия уже загружалась
                                    isFinished = true;
                                }
                            } else {
                                // Полная загрузка номенклатуры
                            	database.nomenclatureVersion = Integer.parseInt(eachLine);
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
                            if (appState.config.isPriceMode) {
                            	rec.optPrice = Double.parseDouble(eachLine);
                            } else {
                            	rec.edizm1Id = new MyDatabase.MyID(eachLine);
                            }
                            break;
                        case 11:
                            if (appState.config.isPriceMode) {
                            	rec.mOptPrice = Double.parseDouble(eachLine);
                            } else {
                            	rec.edizm2Id = new MyDatabase.MyID(eachLine);
                            }
                            break;
                        case 12:
                            if (appState.config.isPriceMode) {
                            	rec.roznPrice = Double.parseDouble(eachLine);
                            }
                            break;
                        case 13:
                            if (appState.config.isPriceMode) {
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
				resolver.bulkInsert(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, cvBatch);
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
			resolver.bulkInsert(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, cvBatchLast);
		}
		
		ContentValues cvParam = new ContentValues();
		cvParam.clear();
		cvParam.put("param", "NOMENCLATURE");
		cvParam.put("ver", database.nomenclatureVersion);
		// The version row is written even when the parse stopped on an already loaded version.
		resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cvParam);
		
		return true;
	}
	
	/**
	 * Fills order from the refund row with _id = orderId and its lines. Returns false when the
	 * query fails or no row matches. In that case order is left unchanged.
	 */
	static boolean loadRefund(ContentResolver resolver, MyDatabase.RefundRecord order, long orderId) {
		Cursor cursor = resolver.query(
			MTradeContentProvider.REFUNDS_CONTENT_URI,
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
				order.state = E_REFUND_STATE.fromCode(cursor.getInt(iState));
				order.shippingType = cursor.getInt(iShippingType);

				cursor.close();
			} else {
				cursor.close();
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
				orderLine.ed = cursor.getString(iUnit);
				orderLine.nomenclDescr = cursor.getString(iDescription);
				orderLine.flags = cursor.getInt(iFlags);
				orderLine.weight = cursor.getDouble(iWeightK1);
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

    /**
     * Reads orders from line-based text, saves them and returns how many were saved. Blank lines
     * are skipped only until the first non-blank line; after that they count as fields. If the
     * text does not start with "@@@", its second line must parse as an integer, and the lines
     * before the first "@@@" are otherwise unused. In each order, header fields sit at positions 0
     * to 22, positions 23 and 24 are unused, position 25 ends the header, and each order line then
     * takes six lines. Mode 0 saves every order, mode 1 only when exists is set (an order with the
     * uid is stored), and mode 2 when editable is set (its stored state is created or unknown) or
     * exists is not.
     */
    static int importOrders(ContentResolver resolver, MyDatabase database, String text, int mode, boolean skipLast) {
        // orderRecord and orderLine are reused for every order. An order already on the device is
        // loaded at its uid, so a field the record does not reach keeps its stored value; in a new
        // order it keeps the previous order's value.
        MyDatabase.OrderRecord orderRecord = new MyDatabase.OrderRecord();
        MyDatabase.OrderLine orderLine = new MyDatabase.OrderLine();
        AppState appState = AppState.getInstance();
        String[] lines = text.split("\n");
        int position = -109;
        boolean exists = false;
        boolean editable = false;
        int count = 0;
        for (String rawLine : lines) {
            String value = rawLine.replace("\r", "");
            if (!value.isEmpty() || position != -109) {
                if (value.equals("@@@")) {
                    // Position 6 or more means the fields up to datedoc at position 5 were read; a
                    // shorter record is not saved.
                    if (position >= 6) {
                        if (mode == 0 || (exists && mode == 1) || (mode == 2 && (editable || !exists))) {
                            orderRecord.sumDoc = orderRecord.GetOrderSum(null, false);
                            orderRecord.weightDoc = calcOrderWeight(resolver, orderRecord, null, false);
                            saveOrder(resolver, orderRecord, 0, 0);
                            count++;
                        }
                    }
                    position = 0;
                } else {
                    if (position == -108) {
                        // only checked to be a number
                        Integer.parseInt(value);
                    } else if (position == 25) {
                        // end of the order header, the lines follow from position 120
                        position = 119;
                    } else {
                        switch (position) {
                            case 0:
                                // Braces around the uid are stripped, so both forms parse. The
                                // shipping fields get their defaults here because position 22 sets
                                // them only for a "PL:" value.
                                orderRecord.uid = UUID.fromString(value.replace("{", "").replace("}", ""));
                                Cursor query = resolver.query(MTradeContentProvider.ORDERS_CONTENT_URI, new String[]{"_id"}, "uid=?", new String[]{orderRecord.uid.toString()}, "datedoc desc");
                                if (query != null) {
                                    if (query.moveToNext() && loadOrder(resolver, orderRecord, query.getLong(0))) {
                                        E_ORDER_STATE orderState = orderRecord.state;
                                        editable = orderState == E_ORDER_STATE.E_ORDER_STATE_CREATED || orderState == E_ORDER_STATE.E_ORDER_STATE_UNKNOWN;
                                        exists = true;
                                    } else {
                                        editable = false;
                                        exists = false;
                                    }
                                    query.close();
                                } else {
                                    exists = false;
                                    editable = false;
                                }
                                orderRecord.shipping_type = 0;
                                orderRecord.shipping_time = 0;
                                orderRecord.shipping_begin_time = "0000";
                                orderRecord.shipping_end_time = "2359";
                                orderRecord.shipping_date = "";
                                orderRecord.lines.clear();
                                break;
                            case 1:
                                orderRecord.version = Integer.parseInt(value);
                                break;
                            case 2:
                                orderRecord.versionPDA = Integer.parseInt(value);
                                break;
                            case 3:
                                orderRecord.id = new MyDatabase.MyID(value);
                                break;
                            case 4:
                                orderRecord.numdoc = new String(value);
                                break;
                            case 5:
                                orderRecord.datedoc = new String(value);
                                break;
                            case 6:
                                orderRecord.client_id = new MyDatabase.MyID(value);
                                break;
                            case 7:
                                orderRecord.comment = new String(value);
                                break;
                            case 8:
                                orderRecord.state = E_ORDER_STATE.fromCode(Integer.parseInt(value));
                                break;
                            case 9: {
                                // separateBw takes precedence over the packed formats. With
                                // none of the three flags set, the value is the closing flag
                                // alone.
                                AppState.Settings configFlags = appState.config;
                                if (configFlags.separateBw) {
                                    orderRecord.bw = E_BW.fromCode(Integer.parseInt(value));
                                    break;
                                }
                                if (!configFlags.packedBwFormat && !configFlags.packedBwFormatExtended) {
                                    orderRecord.closed_not_full = Integer.parseInt(value);
                                    break;
                                }
                                // the lowest bit is the closing flag, the rest is the bw code
                                orderRecord.closed_not_full = Integer.parseInt(value) & 1;
                                // With 5, closed_not_full is 1 and the bw code is 2.
                                orderRecord.bw = E_BW.fromCode(Integer.parseInt(value) >> 1);
                                break;
                            }
                            case 10:
                                // Under separateBw this position holds the trade type, so
                                // stock_id is not set from the text.
                                if (appState.config.separateBw) {
                                    orderRecord.trade_type = E_TRADE_TYPE.fromCode(Integer.parseInt(value));
                                    break;
                                }
                                orderRecord.stock_id = new MyDatabase.MyID(value);
                                break;
                            case 11:
                                orderRecord.curator_id = new MyDatabase.MyID(value);
                                break;
                            case 12:
                                orderRecord.datecoord = new String(value);
                                break;
                            case 13:
                                orderRecord.latitude = FormatUtils.parseDouble(value);
                                break;
                            case 14:
                                orderRecord.longitude = FormatUtils.parseDouble(value);
                                break;
                            case 15:
                                orderRecord.dont_need_send = Integer.parseInt(value) & 1;
                                break;
                            case 16:
                                orderRecord.agreement_id = new MyDatabase.MyID(value);
                                break;
                            case 17:
                                orderRecord.distr_point_id = new MyDatabase.MyID(value);
                                break;
                            case 18:
                                orderRecord.price_type_id = new MyDatabase.MyID(value);
                                break;
                            case 19:
                                orderRecord.comment_closing = new String(value);
                                orderRecord.comment_payment = "";
                                break;
                            case 20:
                                orderRecord.version_ack = Integer.parseInt(value);
                                break;
                            case 21:
                                orderRecord.versionPDA_ack = Integer.parseInt(value);
                                break;
                            case 22:
                                // "PL:" followed by shipping type, time, begin and end time separated by ';'
                                if (value.length() > 3 && value.substring(0, 3).equals("PL:")) {
                                    String rest = value.substring(3);
                                    int field = 0;
                                    // Each pass takes the text up to the next ';' (character 59).
                                    // The loop ends on a pass that sees an empty remainder, and
                                    // that pass still stores an empty part under the next field
                                    // number. After all four fields this is field 4, which is
                                    // ignored: "PL:1;30;0900;1800" gives type 1, time 30, 0900 and
                                    // 1800. With "PL:1;30", the begin time becomes an empty
                                    // string.
                                    while (true) {
                                        int indexOf = rest.indexOf(59);
                                        String part;
                                        if (indexOf >= 0) {
                                            part = rest.substring(0, indexOf);
                                            indexOf++;
                                        } else {
                                            indexOf = rest.length();
                                            part = rest;
                                        }
                                        if (field == 0) {
                                            orderRecord.shipping_type = Integer.parseInt(part);
                                        } else if (field == 1) {
                                            orderRecord.shipping_time = Integer.parseInt(part);
                                        } else if (field == 2) {
                                            orderRecord.shipping_begin_time = part;
                                        } else if (field == 3) {
                                            orderRecord.shipping_end_time = part;
                                        }
                                        if (indexOf == 0) {
                                            break;
                                        }
                                        field++;
                                        rest = rest.substring(indexOf);
                                    }
                                }
                                break;
                            case 120:
                                orderLine.nomenclatureId = new MyDatabase.MyID(value);
                                orderLine.commentInLine = "";
                                break;
                            case 121: {
                                int indexOf = value.indexOf(59);
                                if (indexOf == -1) {
                                    // Without ';' the requested quantity equals the quantity.
                                    // "5;6" gives quantity 5 and requested 6.
                                    orderLine.quantityRequested = orderLine.quantity = FormatUtils.parseDouble(value);
                                    break;
                                }
                                orderLine.quantity = FormatUtils.parseDouble(value.substring(0, indexOf));
                                orderLine.quantityRequested = FormatUtils.parseDouble(value.substring(indexOf + 1));
                                break;
                            }
                            case 122:
                                orderLine.coefficient = FormatUtils.parseDouble(value);
                                break;
                            case 123:
                                orderLine.ed = new String(value);
                                break;
                            case 124: {
                                int indexOf = value.indexOf(59);
                                // Without ';' the discount is 0.
                                if (indexOf == -1) {
                                    orderLine.price = FormatUtils.parseDouble(value);
                                    orderLine.discount = 0.0;
                                    break;
                                }
                                orderLine.price = FormatUtils.parseDouble(value.substring(0, indexOf));
                                orderLine.discount = FormatUtils.parseDouble(value.substring(indexOf + 1));
                                break;
                            }
                            case 125:
                                orderLine.total = FormatUtils.parseDouble(value);
                                // orderLine is reused for every line, so the list receives
                                // orderLine.clone() rather than orderLine itself.
                                orderRecord.lines.add(orderLine.clone());
                                // the next line starts another order line
                                position = 119;
                                break;
                            default:
                                break;
                        }
                    }
                    position++;
                }
            }
        }
        // The last order has no closing "@@@", so it is saved here unless skipLast is set.
        if (position >= 6 && !skipLast && (mode == 0 || (exists && mode == 1) || (mode == 2 && (editable || !exists)))) {
            orderRecord.sumDoc = orderRecord.GetOrderSum(null, false);
            orderRecord.weightDoc = calcOrderWeight(resolver, orderRecord, null, false);
            saveOrder(resolver, orderRecord, 0, 0);
            count++;
        }
        return count;
    }

    /**
     * Writes a distribs record with its lines and returns its _id. With id 0, the newest row with
     * the same uid is used. When the update touches no row, a new row is inserted and its _id is
     * returned. The stored lines are always deleted and rewritten from distribsRecord.lines, so an
     * empty list leaves the record with no lines.
     */
    static long saveDistribs(ContentResolver resolver, MyDatabase.DistribsRecord distribsRecord, long id) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("uid", distribsRecord.uid.toString());
        contentValues.put("version", Integer.valueOf(distribsRecord.version));
        contentValues.put("version_ack", Integer.valueOf(distribsRecord.versionAck));
        contentValues.put("versionPDA", Integer.valueOf(distribsRecord.versionPDA));
        contentValues.put("versionPDA_ack", Integer.valueOf(distribsRecord.versionPDAAck));
        contentValues.put("id", distribsRecord.id.toString());
        contentValues.put("numdoc", distribsRecord.numdoc);
        contentValues.put("datedoc", distribsRecord.datedoc);
        contentValues.put("client_id", distribsRecord.clientId.toString());
        contentValues.put("distr_point_id", distribsRecord.distrPointId.toString());
        contentValues.put("curator_id", distribsRecord.curatorId.toString());
        contentValues.put("comment", distribsRecord.comment);
        contentValues.put("state", Integer.valueOf(distribsRecord.state.getCode()));
        contentValues.put("datecoord", distribsRecord.datecoord);
        contentValues.put("latitude", Double.valueOf(distribsRecord.latitude));
        contentValues.put("longitude", Double.valueOf(distribsRecord.longitude));
        contentValues.put("gpsstate", Integer.valueOf(distribsRecord.gpsstate));
        contentValues.put("gpsaccuracy", Double.valueOf(distribsRecord.gpsaccuracy));
        contentValues.put("accept_coord", Integer.valueOf(distribsRecord.accept_coord));
        if (id == 0) {
            Cursor query = resolver.query(MTradeContentProvider.DISTRIBS_CONTENT_URI, new String[]{"_id"}, "uid=?", new String[]{distribsRecord.uid.toString()}, "datedoc desc");
            if (query != null) {
                if (query.moveToNext()) {
                    id = query.getLong(query.getColumnIndex("_id"));
                }
                query.close();
            }
        }
        Uri uri = MTradeContentProvider.DISTRIBS_CONTENT_URI;
        if (!(resolver.update(uri, contentValues, "_id=?", new String[]{Long.toString(id)}) > 0)) {
            id = ContentUris.parseId(resolver.insert(uri, contentValues));
        }
        resolver.delete(MTradeContentProvider.DISTRIBS_LINES_CONTENT_URI, "distribs_id=?", new String[]{Long.toString(id)});
        if (distribsRecord.lines.size() > 0) {
            ContentValues[] contentValuesArr = new ContentValues[distribsRecord.lines.size()];
            for (MyDatabase.DistribsLineRecord next : distribsRecord.lines) {
                ContentValues lineValues = new ContentValues();
                lineValues.put("distribs_id", Long.toString(id));
                lineValues.put("contract_id", next.contractId.toString());
                lineValues.put("quantity", Double.valueOf(next.quantity));
                contentValuesArr[distribsRecord.lines.indexOf(next)] = lineValues;
            }
            resolver.bulkInsert(MTradeContentProvider.DISTRIBS_LINES_CONTENT_URI, contentValuesArr);
        }
        return id;
    }

    /**
     * Applies updates to orders stored on the device. Records start with "@@@". Header fields sit
     * at positions 0 to 13, and positions 14 and 15 are read but unused. Each order line takes
     * positions 16 to 27, and the line at 27 only closes it. An order is saved only when its uid
     * matched a stored order; otherwise only its version goes into database.orderVersions. The
     * method always returns true.
     */
    static boolean readOrderUpdates(ContentResolver resolver, MyDatabase database, String text, ArrayList<UUID> updatedUids) {
        MyDatabase.OrderRecord orderRecord = new MyDatabase.OrderRecord();
        MyDatabase.OrderLine orderLine = new MyDatabase.OrderLine();
        String[] lines = text.split("\n");
        int position = -109;
        boolean found = false;
        for (String rawLine : lines) {
            String value = rawLine.replace("\r", "");
            if (!value.isEmpty() || position != -109) {
                if (value.equals("@@@")) {
                    // Position 16 or more means the whole header was read; a shorter record is
                    // neither saved nor recorded.
                    if (position >= 16) {
                        // Stored lines that no incoming line matched still have quantity 0 when
                        // the sum and weight are computed here.
                        if (found) {
                            orderRecord.sumDoc = orderRecord.GetOrderSum(null, false);
                            orderRecord.weightDoc = calcOrderWeight(resolver, orderRecord, null, false);
                            orderRecord.dont_need_send = 0;
                            saveOrder(resolver, orderRecord, 0, 0);
                            updatedUids.add(orderRecord.uid);
                        } else {
                            database.orderVersions.put(orderRecord.uid, orderRecord.version);
                        }
                    }
                    position = 0;
                } else {
                    if (position == -108) {
                        // only checked to be a number
                        Integer.parseInt(value);
                    } else if (position == 27) {
                        // end of an order line: merge it into the lines of the stored order
                        Iterator<MyDatabase.OrderLine> iterator = orderRecord.lines.iterator();
                        // Matching pass for the incoming line's goods. A stored line matches by
                        // quantity when previousQuantity times its coefficient equals the incoming
                        // quantity times the incoming coefficient within 0.0001, so 2 at
                        // coefficient 12 matches 24 at coefficient 1. It must also still have
                        // quantity 0, meaning no earlier incoming line has taken it. The first
                        // such line ends the matching: it becomes exactLine if its total is also
                        // equal, otherwise sameQuantityLine. Other lines of the same goods seen
                        // before it leave the last of them in sameGoodsLine.
                        MyDatabase.OrderLine sameQuantityLine = null;
                        MyDatabase.OrderLine sameGoodsLine = null;
                        MyDatabase.OrderLine exactLine;
                        while (true) {
                            if (!iterator.hasNext()) {
                                exactLine = null;
                                break;
                            }
                            exactLine = iterator.next();
                            if (exactLine.nomenclatureId.equals(orderLine.nomenclatureId) && sameQuantityLine == null) {
                                if (Math.abs(exactLine.previousQuantity * exactLine.coefficient - orderLine.quantity * orderLine.coefficient) < 0.0001 && exactLine.quantity == 0.0) {
                                    if (exactLine.total == orderLine.total) {
                                        sameQuantityLine = exactLine;
                                        sameGoodsLine = sameQuantityLine;
                                        break;
                                    }
                                    sameQuantityLine = exactLine;
                                    sameGoodsLine = sameQuantityLine;
                                } else {
                                    sameGoodsLine = exactLine;
                                }
                            }
                        }
                        // An exact match keeps the stored line as it was by restoring its
                        // quantity. A quantity-only match takes the incoming values, keeps the
                        // stored note and converts quantityRequested to the incoming unit.
                        if (exactLine != null) {
                            exactLine.quantity = exactLine.previousQuantity;
                        } else if (sameQuantityLine != null) {
                            sameQuantityLine.quantity = orderLine.quantity;
                            sameQuantityLine.price = orderLine.price;
                            sameQuantityLine.total = orderLine.total;
                            sameQuantityLine.discount = orderLine.discount;
                            if (Math.abs(sameQuantityLine.coefficient - orderLine.coefficient) > 0.0001 && orderLine.coefficient > 0.0001)
                                sameQuantityLine.quantityRequested = Math.floor(sameQuantityLine.quantityRequested * sameQuantityLine.coefficient / orderLine.coefficient * 100.0 + 1e-06) / 100.0;
                            sameQuantityLine.coefficient = orderLine.coefficient;
                            sameQuantityLine.ed = orderLine.ed;
                            sameQuantityLine.nomenclDescr = orderLine.nomenclDescr;
                            sameQuantityLine.weight = orderLine.weight;
                        } else if (sameGoodsLine != null) {
                            // A same-goods line that has not been taken yet is reused with the
                            // incoming values. One already taken, with a nonzero quantity, makes
                            // the incoming line a separate new line.
                            if (sameGoodsLine.quantity == 0.0) {
                                if (Math.abs(sameGoodsLine.coefficient - orderLine.coefficient) > 0.0001) {
                                    double coefficient = orderLine.coefficient;
                                    if (coefficient > 0.0001) {
                                        // quantityRequested is converted to the incoming unit and
                                        // rounded down to two decimals. The added 1e-06 keeps a
                                        // product that lands a hair below a whole hundredth, such
                                        // as 3599.999999999999, from being floored one hundredth
                                        // too low. For example, 3 at coefficient 12 with incoming
                                        // coefficient 1 gives 36.0, and 10 at coefficient 1 with
                                        // incoming coefficient 3 gives 3.33. An incoming
                                        // coefficient at or below 0.0001 skips the conversion.
                                        sameGoodsLine.quantityRequested = Math.floor(sameGoodsLine.quantityRequested * sameGoodsLine.coefficient / coefficient * 100.0 + 1e-06) / 100.0;
                                    }
                                }
                                sameGoodsLine.quantity = orderLine.quantity;
                                sameGoodsLine.price = orderLine.price;
                                sameGoodsLine.total = orderLine.total;
                                sameGoodsLine.discount = orderLine.discount;
                                sameGoodsLine.coefficient = orderLine.coefficient;
                                sameGoodsLine.ed = orderLine.ed;
                                sameGoodsLine.nomenclDescr = orderLine.nomenclDescr;
                                sameGoodsLine.weight = orderLine.weight;
                            } else {
                                orderRecord.lines.add(orderLine.clone());
                            }
                        } else {
                            orderRecord.lines.add(orderLine.clone());
                        }
                        // the next line starts another order line
                        position = 15;
                    } else if (position == 21) {
                        orderLine.total = Double.parseDouble(value);
                    } else if (position == 22) {
                        int indexOf = value.indexOf(59);
                        if (indexOf == -1) {
                            orderLine.price = FormatUtils.parseDouble(value);
                            orderLine.discount = 0.0;
                        } else {
                            orderLine.price = FormatUtils.parseDouble(value.substring(0, indexOf));
                            orderLine.discount = FormatUtils.parseDouble(value.substring(indexOf + 1));
                        }
                    } else {
                        switch (position) {
                            case 0: {
                                orderRecord.uid = UUID.fromString(value.replace("{", "").replace("}", ""));
                                Cursor query = resolver.query(MTradeContentProvider.ORDERS_CONTENT_URI, new String[]{"_id"}, "uid=? and editing_backup=0", new String[]{orderRecord.uid.toString()}, "datedoc desc");
                                // Only the newest stored order with this uid that is not an
                                // editing backup is loaded. From here on, a quantity of 0 marks a
                                // stored line that no incoming line has taken.
                                if (query.moveToNext() && loadOrder(resolver, orderRecord, query.getLong(0))) {
                                    // keep the stored quantities aside until the lines are matched
                                    for (MyDatabase.OrderLine next : orderRecord.lines) {
                                        next.previousQuantity = next.quantity;
                                        next.quantity = 0.0;
                                    }
                                    found = true;
                                } else {
                                    found = false;
                                }
                                query.close();
                                break;
                            }
                            case 1:
                                orderRecord.id = new MyDatabase.MyID(value);
                                break;
                            case 2:
                                orderRecord.numdoc = new String(value);
                                break;
                            case 3:
                                orderRecord.version = Integer.parseInt(value);
                                // The version resets the other versions and sets sumShipping to
                                // -1. Positions 9 to 11 set the versions again, and sumShipping
                                // stays -1 unless position 13 is non-empty.
                                orderRecord.versionPDA = 0;
                                orderRecord.version_ack = 0;
                                orderRecord.versionPDA_ack = 0;
                                orderRecord.sumShipping = -1.0;
                                break;
                            case 4:
                                // Only bit 2 counts here: 4 or 6 give 1, and 3 gives 0.
                                orderRecord.closed_not_full = (Integer.parseInt(value) & 4) != 0 ? 1 : 0;
                                break;
                            case 5: {
                                // The state arrives as its description text. Text matching none of
                                // the listed descriptions gives E_ORDER_STATE_UNKNOWN.
                                orderRecord.state = E_ORDER_STATE.E_ORDER_STATE_CREATED;
                                E_ORDER_STATE loaded = E_ORDER_STATE.E_ORDER_STATE_LOADED;
                                if (value.equals(MyDatabase.getOrderStateDescription(loaded, null))) {
                                    orderRecord.state = loaded;
                                    break;
                                }
                                E_ORDER_STATE acknowledged = E_ORDER_STATE.E_ORDER_STATE_ACKNOWLEDGED;
                                if (value.equals(MyDatabase.getOrderStateDescription(acknowledged, null))) {
                                    orderRecord.state = acknowledged;
                                    break;
                                }
                                E_ORDER_STATE completed = E_ORDER_STATE.E_ORDER_STATE_COMPLETED;
                                if (value.equals(MyDatabase.getOrderStateDescription(completed, null))) {
                                    orderRecord.state = completed;
                                    break;
                                }
                                E_ORDER_STATE queryCancel = E_ORDER_STATE.E_ORDER_STATE_QUERY_CANCEL;
                                if (value.equals(MyDatabase.getOrderStateDescription(queryCancel, null))) {
                                    orderRecord.state = queryCancel;
                                    break;
                                }
                                E_ORDER_STATE canceled = E_ORDER_STATE.E_ORDER_STATE_CANCELED;
                                if (value.equals(MyDatabase.getOrderStateDescription(canceled, null))) {
                                    orderRecord.state = canceled;
                                    break;
                                }
                                E_ORDER_STATE waitingAgreement = E_ORDER_STATE.E_ORDER_STATE_WAITING_AGREEMENT;
                                if (value.equals(MyDatabase.getOrderStateDescription(waitingAgreement, null))) {
                                    orderRecord.state = waitingAgreement;
                                    break;
                                }
                                orderRecord.state = E_ORDER_STATE.E_ORDER_STATE_UNKNOWN;
                                break;
                            }
                            case 6: {
                                int indexOf = value.indexOf("PAYMENT=");
                                if (indexOf >= 0) {
                                    orderRecord.comment_closing = new String(value.substring(0, indexOf));
                                    // 8 is the length of "PAYMENT=". "okPAYMENT=cash" gives
                                    // closing comment "ok" and payment comment "cash".
                                    orderRecord.comment_payment = new String(value.substring(indexOf + 8));
                                    break;
                                }
                                orderRecord.comment_closing = new String(value);
                                orderRecord.comment_payment = "";
                                break;
                            }
                            case 7:
                                // 72 characters hold two 36-character ids, and 18 characters hold
                                // two 9-character ids. Any other length is a single id, with
                                // agreement30_id set to new MyID().
                                if (value.length() == 72) {
                                    orderRecord.agreement_id = new MyDatabase.MyID(value.substring(0, 36));
                                    orderRecord.agreement30_id = new MyDatabase.MyID(value.substring(36, 72));
                                    break;
                                }
                                if (value.length() == 18) {
                                    orderRecord.agreement_id = new MyDatabase.MyID(value.substring(0, 9));
                                    orderRecord.agreement30_id = new MyDatabase.MyID(value.substring(9, 18));
                                    break;
                                }
                                orderRecord.agreement_id = new MyDatabase.MyID(value);
                                orderRecord.agreement30_id = new MyDatabase.MyID();
                                break;
                            case 8:
                                orderRecord.distr_point_id = new MyDatabase.MyID(value);
                                break;
                            case 9:
                                orderRecord.versionPDA = Integer.parseInt(value);
                                break;
                            case 10:
                                orderRecord.versionPDA_ack = Integer.parseInt(value);
                                break;
                            case 11:
                                orderRecord.version_ack = Integer.parseInt(value);
                                break;
                            case 12:
                                // 29 characters are a 14-character datedoc, one separator
                                // character and a 14-character shipping date. Any length other
                                // than 29 or 14 leaves both fields unchanged.
                                if (value.length() == 29) {
                                    orderRecord.datedoc = new String(value.substring(0, 14));
                                    orderRecord.shipping_date = new String(value.substring(15));
                                    break;
                                }
                                if (value.length() == 14) {
                                    orderRecord.datedoc = new String(value);
                                    orderRecord.shipping_date = "";
                                }
                                break;
                            case 13:
                                if (value.length() > 0) {
                                    orderRecord.sumShipping = Double.parseDouble(value);
                                }
                                break;
                            case 16: {
                                orderLine.nomenclatureId = new MyDatabase.MyID(value);
                                orderLine.commentInLine = "";
                                // Goods missing from the nomenclature table get an empty
                                // description, weight 1.0 and flags 0.
                                Cursor query = resolver.query(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, new String[]{"descr", "weight_k_1", "flags"}, "id=?", new String[]{value}, null);
                                if (query.moveToFirst()) {
                                    orderLine.nomenclDescr = query.getString(0);
                                    orderLine.weight = query.getDouble(1);
                                    orderLine.flags = query.getInt(2);
                                } else {
                                    orderLine.nomenclDescr = "";
                                    orderLine.weight = 1.0;
                                    orderLine.flags = 0;
                                }
                                query.close();
                                break;
                            }
                            case 17:
                                orderLine.quantity = Double.parseDouble(value);
                                // Incoming lines carry no requested quantity. A matched stored
                                // line keeps its own value, converted when the unit changes.
                                orderLine.quantityRequested = 0.0;
                                break;
                            case 18:
                                orderLine.coefficient = Double.parseDouble(value);
                                break;
                            case 19:
                                orderLine.ed = new String(value);
                                break;
                            default:
                                break;
                        }
                    }
                    position++;
                }
            }
        }
        if (position >= 16) {
            if (found) {
                orderRecord.sumDoc = orderRecord.GetOrderSum(null, false);
                orderRecord.weightDoc = calcOrderWeight(resolver, orderRecord, null, false);
                orderRecord.dont_need_send = 0;
                saveOrder(resolver, orderRecord, 0, 0);
                updatedUids.add(orderRecord.uid);
            } else {
                database.orderVersions.put(orderRecord.uid, orderRecord.version);
            }
        }
        return true;
    }

    /**
     * Writes one distribs record as "@@@" followed by one value per line, each ending in CR LF,
     * then six lines per distribs line. The reader goes by line count, so the literal "-1" lines
     * are part of the layout. useVersion writes version instead of version_ack in the slot after
     * longitude.
     */
    static void writeDistribs(BufferedWriter bufferedWriter, MyDatabase.DistribsRecord distribsRecord, boolean useVersion) throws IOException {
        bufferedWriter.write("@@@\r\n");
        bufferedWriter.write(distribsRecord.uid.toString());
        bufferedWriter.write("\r\n");
        bufferedWriter.write(String.format("%d\r\n", Integer.valueOf(distribsRecord.version)));
        bufferedWriter.write(String.format("%d\r\n", Integer.valueOf(distribsRecord.versionPDA)));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.id.toString()));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.numdoc));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.datedoc));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.clientId.toString()));
        // A line break left in any value would shift every later field by one line.
        bufferedWriter.write(String.format("%s\r\n", FormatUtils.escapeText(distribsRecord.comment)));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.datecoord));
        // Coordinates are written with six decimals and line quantities with two.
        bufferedWriter.write(String.format("%s\r\n", FormatUtils.formatDouble(distribsRecord.latitude, "%.6f")));
        bufferedWriter.write(String.format("%s\r\n", FormatUtils.formatDouble(distribsRecord.longitude, "%.6f")));
        bufferedWriter.write(String.format("%d\r\n", Integer.valueOf(useVersion ? distribsRecord.version : distribsRecord.versionAck)));
        bufferedWriter.write(String.format("%d\r\n", Integer.valueOf(distribsRecord.versionPDAAck)));
        bufferedWriter.write(String.format("%d\r\n", Integer.valueOf(distribsRecord.state.getCode())));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.distrPointId.toString()));
        bufferedWriter.write(String.format("%s\r\n", distribsRecord.curatorId.toString()));
        bufferedWriter.write("-1\r\n");
        bufferedWriter.write("-1\r\n");
        bufferedWriter.write("-1\r\n");
        for (MyDatabase.DistribsLineRecord next : distribsRecord.lines) {
            bufferedWriter.write(String.format("%s\r\n", next.contractId.toString()));
            bufferedWriter.write(String.format("%s\r\n", FormatUtils.formatDouble(next.quantity, "%.2f")));
            bufferedWriter.write("-1\r\n");
            bufferedWriter.write("-1\r\n");
            bufferedWriter.write("-1\r\n");
            bufferedWriter.write("-1\r\n");
        }
    }

    /**
     * Saves the choices in the order being edited as defaults. The same row goes into the common
     * defaults table and into one mode table. curatorMode takes precedence over staffDiscountMode,
     * which takes precedence over the sale and agreement30 modes.
     */
    static void insertOrderRecords(
            ContentResolver cpr
    ) {
        AppState app = AppState.getInstance();

        ContentValues values = new ContentValues();
        values.clear();
        if (!app.documents.orderEditing.stock_id.isEmpty()) values.put("stock_id", app.documents.orderEditing.stock_id.toString());

        // Stored instead of an id when none can be found.
        String empty_value = "     0   ";

        if (app.config.useOrganizations) {

            // Falls back to the value above when the order has no agreement or the agreement row
            // is not found.
            String organization_id = empty_value;
            {
                MyDatabase.MyID agreement_id = app.documents.orderEditing.agreement_id;
                if (!agreement_id.isEmpty()) {
                    Cursor c = cpr.query(MTradeContentProvider.AGREEMENTS_CONTENT_URI,
                            new String[]{"organization_id"}, "id=?", new String[]{agreement_id.value}, null);
                    if (c.moveToNext()) organization_id = c.getString(c.getColumnIndex("organization_id"));
                    c.close();
                }
            }
            values.put("organization_id", organization_id);
        }

        if (app.config.curatorMode) {
            if (!app.documents.orderEditing.curator_id.isEmpty()) values.put("curator_id", app.documents.orderEditing.curator_id.toString());
        } else if (app.config.staffDiscountMode) {
            values.put("priceProcent", app.documents.orderEditing.stuff_discount_procent);
        } else {
            // The discount comes from the sale linked to the order's agreement. It stays 0 if
            // either the agreement row or the sale row is missing.
            if (app.config.saleDiscountMode || app.config.saleDiscountModeAlt || app.config.agreement30Mode) {
                double procent = 0d;
                {
                    Cursor ca = cpr.query(MTradeContentProvider.AGREEMENTS_CONTENT_URI,
                            new String[]{"sale_id"}, "id=?", new String[]{app.documents.orderEditing.agreement_id.toString()}, null);
                    if (ca.moveToNext()) {
                        String saleId = ca.getString(ca.getColumnIndex("sale_id"));
                        Cursor cs = cpr.query(MTradeContentProvider.SIMPLE_DISCOUNTS_CONTENT_URI,
                                new String[] {"priceProcent"}, "id=?", new String[]{saleId}, null);
                        if (cs.moveToNext()) procent = cs.getDouble(cs.getColumnIndex("priceProcent"));
                        cs.close();
                    }
                    ca.close();
                }
                values.put("priceProcent", procent);
            }
            // Client and distribution point are saved only outside curator and staff-discount
            // modes.
            if (!app.documents.orderEditing.client_id.isEmpty()) values.put("client_id", app.documents.orderEditing.client_id.toString());

            if (app.config.distrPointsEnabled) values.put("distr_point_id", app.documents.orderEditing.distr_point_id.toString());
        }


        cpr.insert(MTradeContentProvider.DEFAULTS_CONTENT_URI, values);

        // Same precedence as above. staffDiscountMode shares the sale table with the sale modes.
        if (app.config.curatorMode) {
            cpr.insert(MTradeContentProvider.CURATOR_DEFAULTS_CONTENT_URI, values);
        } else if ((app.config.saleDiscountMode || app.config.staffDiscountMode) || app.config.saleDiscountModeAlt || app.config.agreement30Mode) {
            cpr.insert(MTradeContentProvider.SALE_DEFAULTS_CONTENT_URI, values);
        } else {
            cpr.insert(MTradeContentProvider.CLIENT_DEFAULTS_CONTENT_URI, values);
        }


        // Reuses the object for a separate row holding only the price type, plus the agreement30
        // id in that mode.
        values.clear();
        values.put("price_type_id", app.documents.orderEditing.price_type_id.toString());
        if (app.config.curatorMode) {
            cpr.insert(MTradeContentProvider.CURATOR_PRICE_TYPE_CONTENT_URI, values);
        } else {
            if (app.config.agreement30Mode) values.put("agreement30_id", app.documents.orderEditing.agreement30_id.toString());
            cpr.insert(MTradeContentProvider.PRICE_TYPE_CONTENT_URI, values);
        }
    }
    /**
     * Reads organizations. Layout: optional blank lines, a version line, one ignored integer line,
     * then records each opened by "@@@": id, code, descr. A full import empties the table first. A
     * malformed number throws NumberFormatException.
     */
    static boolean importOrganizations(ContentResolver cpr, MyDatabase myDatabase, String sdata, boolean isIncrementRests) {
        int iRests = 0;

        if (!isIncrementRests) {
            cpr.delete(MTradeContentProvider.ORGANIZATIONS_CONTENT_URI, null, null);
        }

        MyDatabase.OrganizationRecord rec = new MyDatabase.OrganizationRecord();

        String[] lines = sdata.split("\n");
        // -109 means the version line has not been read yet, and blank lines are skipped only in
        // this state. After the version line the counter is -108 for the ignored line. Lines from
        // -107 up to the first "@@@" fall through the switch.
        int line_number = -109;
        for (String line: lines) {
            // Set when an incremental package is not newer than the stored version. The loop then
            // stops and nothing is imported.
            if (iRests != 0) break;
            line = line.replace("\r", "");
            if (!line.isEmpty() || line_number != -109) {
                if (line.equals("@@@")) {
                    // Stores the previous record only when id, code and descr were all read. rec
                    // is reused, so its fields carry over between records.
                    if (line_number >= 3) {
                        ContentValues values = new ContentValues();
                        values.put("id", rec.id.value);
                        values.put("code", rec.code);
                        values.put("descr", rec.descr);
                        cpr.insert(MTradeContentProvider.ORGANIZATIONS_CONTENT_URI, values);
                    }
                    line_number = 0;
                    continue;
                }
                if (line_number != -109) {
                    switch (line_number) {
                        case -108:
                            // Parsed only so that a non-numeric line fails the import. The value
                            // is unused.
                            Integer.parseInt(line);
                            break;
                        case 0:
                            rec.id = new MyDatabase.MyID(line);
                            break;
                        case 1:
                            rec.code = new String(line);
                            break;
                        case 2:
                            rec.descr = new String(line);
                            break;
                    }

                } else {
                    int version = Integer.parseInt(line);
                    if (isIncrementRests) {
                        // With a stored version of 5: incoming 7 stores 7 and applies the records
                        // on top of the table. Incoming 5 or lower stops the import. Incoming -7
                        // stores 7, clears the table and continues as a full import.
                        if (myDatabase.organizationsVersion < version || version < 0) {
                            if (version < 0) {
                                myDatabase.organizationsVersion = -version;
                                cpr.delete(MTradeContentProvider.ORGANIZATIONS_CONTENT_URI, null, null);
                                isIncrementRests = false;
                            } else {
                                myDatabase.organizationsVersion = version;
                            }
                        } else {
                            iRests = 1;
                        }
                    } else {
                        myDatabase.organizationsVersion = version;
                    }
                }

                line_number++;
            }
        }

        // The last record has no closing "@@@", so it is stored here.
        if (line_number >= 3) {
            ContentValues values = new ContentValues();
            values.put("id", rec.id.value);
            values.put("code", rec.code);
            values.put("descr", rec.descr);
            cpr.insert(MTradeContentProvider.ORGANIZATIONS_CONTENT_URI, values);
        }

        {
            // Written even when the import stopped early, so the stored version is kept.
            ContentValues values = new ContentValues();
            values.put("param", "ORGANIZATIONS");
            values.put("ver", myDatabase.organizationsVersion);
            cpr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, values);
        }

        return true;
    }

    /**
     * Writes one distribution document and its lines as a DistribPDA element. Coordinates are
     * written with six decimals and quantities with two.
     */
    static void writeDistribXml(XmlSerializer xmlSerializer, MyDatabase.DistribsRecord record, boolean isMerge) throws IOException {
        xmlSerializer.startTag(null, "DistribPDA");

        xmlSerializer.attribute(null, "uid", record.uid.toString());
        xmlSerializer.attribute(null, "_version", String.format("%d", record.version));
        xmlSerializer.attribute(null, "versionPDA", String.format("%d", record.versionPDA));
        xmlSerializer.attribute(null, "id", record.id.toString());
        xmlSerializer.attribute(null, "numdoc", record.numdoc);
        xmlSerializer.attribute(null, "datedoc", record.datedoc);
        xmlSerializer.attribute(null, "client_id", record.clientId.toString());
        xmlSerializer.attribute(null, "comment", FormatUtils.escapeText(record.comment));
        xmlSerializer.attribute(null, "datecoord", record.datecoord);
        xmlSerializer.attribute(null, "latitude", FormatUtils.formatDouble(record.latitude, "%.6f"));
        xmlSerializer.attribute(null, "longitude", FormatUtils.formatDouble(record.longitude, "%.6f"));
        // When merging, the acknowledged version repeats the document's own version.
        xmlSerializer.attribute(null, "version_ack", String.format("%d", isMerge ? record.version : record.versionAck));
        xmlSerializer.attribute(null, "versionPDA_ack", String.format("%d", record.versionPDAAck));
        xmlSerializer.attribute(null, "state", String.format("%d", record.state.getCode()));
        xmlSerializer.attribute(null, "distr_point_id", record.distrPointId.toString());
        xmlSerializer.attribute(null, "curator_id", record.curatorId.toString());

        for (MyDatabase.DistribsLineRecord line: record.lines) {
            xmlSerializer.startTag(null, "Line");
            xmlSerializer.attribute(null, "distribs_contract_id", line.contractId.toString());
            xmlSerializer.attribute(null, "quantity", FormatUtils.formatDouble(line.quantity, "%.2f"));
            xmlSerializer.endTag(null, "Line");
        }

        xmlSerializer.endTag(null, "DistribPDA");
    }

    /**
     * Counterpart of insertOrderRecords for shipments, using the same tables and mode precedence.
     * The discount is always 0, the price type is always the value below and no distribution point
     * is saved.
     */
    static void insertShipmentRecords(
            ContentResolver cpr
    ) {
        AppState app = AppState.getInstance();

        ContentValues values = new ContentValues();
        values.clear();
        if (!app.documents.shipmentEditing.stock_id.isEmpty()) values.put("stock_id", app.documents.shipmentEditing.stock_id.toString());

        String empty_value = "     0   ";

        if (app.config.useOrganizations) {
            String organization_id = empty_value;
            {
                MyDatabase.MyID agreement_id = app.documents.shipmentEditing.agreement_id;
                if (!agreement_id.isEmpty()) {
                    Cursor c = cpr.query(MTradeContentProvider.AGREEMENTS_CONTENT_URI,
                            new String[]{"organization_id"}, "id=?", new String[]{agreement_id.value}, null);
                    if (c.moveToNext()) organization_id = c.getString(c.getColumnIndex("organization_id"));
                    c.close();
                }
            }
            values.put("organization_id", organization_id);
        }

        if (app.config.curatorMode) {
            if (!app.documents.shipmentEditing.curator_id.isEmpty()) values.put("curator_id", app.documents.shipmentEditing.curator_id.toString());
        } else if (app.config.staffDiscountMode) {
            values.put("priceProcent", 0d);
        } else if (app.config.saleDiscountMode || app.config.saleDiscountModeAlt || app.config.agreement30Mode) {
            values.put("priceProcent", 0d);
        } else {
            if (!app.documents.shipmentEditing.client_id.isEmpty()) values.put("client_id", app.documents.shipmentEditing.client_id.toString());
        }


        cpr.insert(MTradeContentProvider.DEFAULTS_CONTENT_URI, values);

        if (app.config.curatorMode) {
            cpr.insert(MTradeContentProvider.CURATOR_DEFAULTS_CONTENT_URI, values);
        } else if ((app.config.saleDiscountMode || app.config.staffDiscountMode) || app.config.saleDiscountModeAlt || app.config.agreement30Mode) {
            cpr.insert(MTradeContentProvider.SALE_DEFAULTS_CONTENT_URI, values);
        } else {
            cpr.insert(MTradeContentProvider.CLIENT_DEFAULTS_CONTENT_URI, values);
        }


        values.clear();
        values.put("price_type_id", empty_value);
        if (app.config.curatorMode) {
            cpr.insert(MTradeContentProvider.CURATOR_PRICE_TYPE_CONTENT_URI, values);
        } else {
            cpr.insert(MTradeContentProvider.PRICE_TYPE_CONTENT_URI, values);
        }
    }

    /**
     * Reads stock rests, with the same header and version rules as importOrganizations. Record
     * fields are nomenclature, stock, quantity, reserve and, with organizations, organization. In
     * incremental mode "@@@#" lines delete rows instead of adding them.
     */
    static boolean importStockRests(ContentResolver cpr, MyDatabase myDatabase, String sdata, boolean isIncrementRests) {
        final int BUFSIZE = 300;
        // Rows go out in batches of 300. For 650 records that is two full bulkInserts from this
        // array and one of 50 at the end.
        ContentValues[] vin = new ContentValues[BUFSIZE];
        int cnt_rests = 0;
        int iRests = 0;

        if (!isIncrementRests) {
            cpr.delete(MTradeContentProvider.RESTS_CONTENT_URI, null, null);
        }

        AppState app = AppState.getInstance();

        MyDatabase.StockRecord rec = new MyDatabase.StockRecord();

        String[] lines = sdata.split("\n");
        int line_number = -109;
        for (String line: lines) {
            if (iRests != 0) break;
            line = line.replace("\r", "");
            if (!line.isEmpty() || line_number != -109) {
                if (line.equals("@@@")) {
                    // Four fields, up to the reserve, are enough to store the record. Because rec
                    // is reused, a missing organization line leaves the previous record's value.
                    if (line_number >= 4) {
                        ContentValues values = new ContentValues();
                        values.put("stock_id", rec.stock.value);
                        values.put("nomenclature_id", rec.nomenclature.value);
                        values.put("quantity", rec.quantity);
                        values.put("quantity_reserve", rec.quantityReserve);
                        if (app.config.useOrganizations) {
                            values.put("organization_id", rec.organization.value);
                        }
                        vin[cnt_rests] = values;
                        cnt_rests++;
                        if (cnt_rests >= BUFSIZE) {

                            // The array is full here, so it is passed as is. Its slots are
                            // overwritten by the next batch.
                            cpr.bulkInsert(MTradeContentProvider.RESTS_CONTENT_URI, vin);
                            cnt_rests = 0;
                        }
                    }
                    line_number = 0;
                    continue;
                }
                // Deletion marker, recognised only in incremental mode. A line whose length
                // matches none of the layouts is ignored. The marker resets the field counter, so
                // fields read since the last "@@@" are not stored.
                if (isIncrementRests && line.length() > 4 &&
                        line.substring(0, 4).equals("@@@#")) {
                    if (app.config.useOrganizations && line.length() == 149) {
                        String where = "nomenclature_id=? and stock_id=? and organization_id=?";
                        cpr.delete(MTradeContentProvider.RESTS_CONTENT_URI, where,
                                new String[]{line.substring(4, 77), line.substring(77, 113), line.substring(113, 149)});
                    } else if (app.config.useOrganizations && (line.length() == 4+36+36+36 || line.length() == 4+9+9+9)) {
                        // Three ids of one width: nomenclature, stock and organization.
                        int w = (line.length() - 4) / 3;
                        cpr.delete(MTradeContentProvider.RESTS_CONTENT_URI, "nomenclature_id=? and stock_id=? and organization_id=?",
                                new String[]{line.substring(4, 4+w), line.substring(4+w, 4+2*w), line.substring(4+2*w)});
                    } else {
                        // Two 36-character UUID strings after the 4-character marker: 4+36+36 =
                        // 76.
                        if (line.length() == 4+36+36) { // for distinct UUIDs
                            String where = "nomenclature_id=? and stock_id=?";
                            cpr.delete(MTradeContentProvider.RESTS_CONTENT_URI, where,
                                    new String[]{line.substring(4, 40), line.substring(40, 76)});
                        } else {
                            // Two 9-character ids after the marker: 4+9+9 = 22.
                            if (line.length() == 4 + 9 + 9) { // for distinct MyDatabase.MyID
                                String where = "nomenclature_id=? and stock_id=?";
                                cpr.delete(MTradeContentProvider.RESTS_CONTENT_URI, where,
                                        new String[]{line.substring(4, 13), line.substring(13, 22)});
                            }
                        }
                    }
                    line_number = 0;
                    continue;
                }
                if (line_number != -109) {
                    switch (line_number) {
                        case -108:
                            Integer.parseInt(line);
                            break;
                        case 0:
                            rec.nomenclature = new MyDatabase.MyID(line);
                            break;
                        case 1:
                            rec.stock = new MyDatabase.MyID(line);
                            break;
                        case 2:
                            rec.quantity = Double.parseDouble(line);
                            break;
                        case 3:
                            rec.quantityReserve = Double.parseDouble(line);
                            break;
                        case 4:
                            rec.organization = new MyDatabase.MyID(line);
                            break;
                    }

                } else {
                    if (isIncrementRests) {
                        int version = Integer.parseInt(line);
                        if (myDatabase.restsVersion < version || version < 0) {
                            if (version < 0) {
                                myDatabase.restsVersion = -version;
                                cpr.delete(MTradeContentProvider.RESTS_CONTENT_URI, null, null);
                                isIncrementRests = false;
                            } else {
                                myDatabase.restsVersion = version;
                            }
                        } else {
                            iRests = 1;
                        }
                    } else {
                        myDatabase.restsVersion = Integer.parseInt(line);
                    }
                }

                line_number++;
            }
        }

        if (line_number >= 4) {
            ContentValues values = new ContentValues();
            values.put("stock_id", rec.stock.value);
            values.put("nomenclature_id", rec.nomenclature.value);
            values.put("quantity", rec.quantity);
            values.put("quantity_reserve", rec.quantityReserve);
            if (app.config.useOrganizations) {
                values.put("organization_id", rec.organization.value);
            }
            vin[cnt_rests] = values;
            cnt_rests++;
            if (cnt_rests >= BUFSIZE) {
                cpr.bulkInsert(MTradeContentProvider.RESTS_CONTENT_URI, vin);
                cnt_rests = 0;
            }
        }


        // Copies the remainder into an exact-size array, so bulkInsert does not get the unused or
        // old slots of vin.
        if (cnt_rests > 0) {
            ContentValues[] v2 = new ContentValues[cnt_rests];
            for (int i = 0; i < cnt_rests; i++) {
                v2[i] = vin[i];
            }
            cpr.bulkInsert(MTradeContentProvider.RESTS_CONTENT_URI, v2);
        }


        {
            ContentValues values = new ContentValues();
            values.put("param", "RESTS");
            values.put("ver", myDatabase.restsVersion);
            cpr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, values);
        }

        return true;
    }

    /**
     * Writes the header the importers read: a version line (always 0), then the format version on
     * the line they parse and ignore, then "@@@", then uid and version as the first record fields.
     * Lines end in CRLF, and the readers strip "\r".
     */
    static void writeRecordHeader(BufferedWriter out, UUID uid, int version) throws IOException {
        out.write(String.format("%d\r\n", 0));
        out.write(String.format("%d\r\n", AppState.getInstance().config.formatVersion));
        out.write("@@@\r\n");
        out.write(uid.toString());
        out.write("\r\n");
        out.write(String.format("%d\r\n", version));
    }

    /**
     * Reads cash payment states. The first header line is skipped without parsing, and there is no
     * version check. When loadCashPayment returns true for a local payment with the same uid, that
     * payment is overwritten with the incoming fields, saved again and listed in
     * documentsExported. Otherwise only its version is remembered in cashPaymentVersions.
     */
    static boolean importCashPayments(ContentResolver cpr, MyDatabase myDatabase, String sdata, ArrayList<UUID> documentsExported) {
        MyDatabase.CashPaymentRecord rec = new MyDatabase.CashPaymentRecord();
        boolean isRejected = false;

        String[] lines = sdata.split("\n");
        int line_number = -109;
        for (String line: lines) {
            line = line.replace("\r", "");
            if (!line.isEmpty() || line_number != -109) {
                if (line.equals("@@@")) {
                    // Fields uid through state must all be read before a record is acted on.
                    if (line_number >= 6) {
                        if (isRejected) {
                            DataExchange.saveCashPayment(cpr, myDatabase, rec, 0);
                            documentsExported.add(rec.uid);
                        } else {
                            myDatabase.cashPaymentVersions.put(rec.uid, rec.version);
                        }
                    }
                    line_number = 0;
                    continue;
                }
                if (line_number != -109) {
                    switch (line_number) {
                        case -108:
                            Integer.parseInt(line);
                            break;
                        case 0:
                            // Braces are stripped so both "{uuid}" and the plain form parse.
                            // Anything else makes UUID.fromString throw.
                            rec.uid = UUID.fromString(line.replace("{", "").replace("}", ""));
                            isRejected = false;
                            {
                                // Among local rows with this uid, the one with the latest datedoc
                                // is used. loadCashPayment fills rec from it and the following
                                // lines overwrite it, so fields the incoming record lacks keep the
                                // local values.
                                Cursor c = cpr.query(MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI, new String[]{"_id"}, "uid=?", new String[]{rec.uid.toString()}, "datedoc desc");
                                if (c.moveToNext()) {
                                    long id = c.getLong(0);
                                    if (DataExchange.loadCashPayment(cpr, rec, id)) {
                                        isRejected = true;
                                    }
                                }
                                c.close();
                            }
                            break;
                        case 1:
                            rec.id = new MyDatabase.MyID(line);
                            break;
                        case 2:
                            rec.numdoc = new String(line);
                            break;
                        case 3:
                            // Zeroed so that counters from the local copy or the previous record
                            // do not survive. Cases 10 to 12 set them again when present.
                            rec.version = Integer.parseInt(line);
                            rec.versionPDA = 0;
                            rec.versionAck = 0;
                            rec.versionPDAAck = 0;
                            break;
                        case 4:
                            // Only a 14-character date is taken. Otherwise rec keeps its earlier
                            // value.
                            if (line.length() == 14) rec.datedoc = new String(line);
                            break;
                        case 5:
                            rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_CREATED;
                            // An unrecognised string gives E_PAYMENT_STATE_UNKNOWN, so the CREATED
                            // set above is always replaced.
                            if (line.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_LOADED, null))) rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_LOADED;
                            else if (line.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_ACKNOWLEDGED, null))) rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_ACKNOWLEDGED;
                            else if (line.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_COMPLETED, null))) rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_COMPLETED;
                            else if (line.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_QUERY_CANCEL, null))) rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_QUERY_CANCEL;
                            else if (line.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_CANCELED, null))) rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_CANCELED;
                            else rec.state = E_PAYMENT_STATE.E_PAYMENT_STATE_UNKNOWN;
                            break;
                        case 6:
                            rec.comment = new String(line);
                            break;
                        case 7:
                            rec.commentClosing = new String(line);
                            break;
                        case 8:
                            rec.clientId = new MyDatabase.MyID(line);
                            break;
                        case 9:
                            rec.agreementId = new MyDatabase.MyID(line);
                            break;
                        case 10:
                            rec.versionPDA = Integer.parseInt(line);
                            break;
                        case 11:
                            rec.versionPDAAck = Integer.parseInt(line);
                            break;
                        case 12:
                            rec.versionAck = Integer.parseInt(line);
                            break;
                        case 13:
                            rec.managerId = new MyDatabase.MyID(line);
                            break;
                        case 14:
                            rec.sumDoc = Double.parseDouble(line);
                            break;
                        case 15:
                            rec.stuffManagerName = new String(line);
                            break;
                        case 16:
                            rec.stuffOrganizationName = new String(line);
                            break;
                        case 17:
                            // "-1" marks a payment without a vicarious power.
                            if (line.equals("-1")) {
                                rec.vicariousPowerId = new MyDatabase.MyID();
                            } else {
                                rec.vicariousPowerId = new MyDatabase.MyID(line);
                            }
                            break;
                        case 18:
                            // With no vicarious power, a "-1" description is stored as an empty
                            // string.
                            if (line.equals("-1") && rec.vicariousPowerId.isEmpty()) {
                                rec.vicariousPowerDescr = "";
                                break;
                            }
                            rec.vicariousPowerDescr = new String(line);
                            break;
                    }
                }

                line_number++;
            }
        }

        // Handles the last record, which has no closing "@@@".
        if (line_number >= 6) {
            if (isRejected) {
                DataExchange.saveCashPayment(cpr, myDatabase, rec, 0);
                documentsExported.add(rec.uid);
            } else {
                myDatabase.cashPaymentVersions.put(rec.uid, rec.version);
            }
        }

        return true;
    }
    /**
     * Writes an element holding only the uid and version of a distribution document, with no other
     * fields or lines.
     */
    static void writeEmptyDistribXml(XmlSerializer xmlSerializer, UUID distribUid, int version) throws IOException {
        xmlSerializer.startTag(null, "EmptyDistribsPDA");
        xmlSerializer.attribute(null, "uid", distribUid.toString());
        xmlSerializer.attribute(null, "_version", String.format("%d", version));
        xmlSerializer.endTag(null, "EmptyDistribsPDA");
    }


	static boolean importPrices(ContentResolver res, MyDatabase db, String txt, boolean bPartialLoad) {
		ContentValues pdu[] = new ContentValues[300];
		int nps = 0;
		if (!bPartialLoad) {
			// удаляем записи
			res.delete(MTradeContentProvider.PRICES_CONTENT_URI, null, null);
		}
		AppState appState = AppState.getInstance();
		MyDatabase.PriceRecord p = new MyDatabase.PriceRecord();
		String lines[] = txt.split("\n");
		// col -109 is the data version line, -108 the PDA version; lines after them up to the
		// first "@@@" match no case and are ignored. Each "@@@" sets col to 0 and fields 0 to 6
		// fill one price.
		int col = -109;
		boolean last_rec = false;
		for(String st: lines) {
			if (last_rec) break;
			st = st.replace("\r","");
			// Blank lines are skipped only before the data version; after it every line, blank or
			// not, fills one field.
			if (st.isEmpty() && col == -109) continue;
			if (st.equals("@@@")) {
				// col >= 7 means all seven fields were read; the first "@@@" finds col negative
				// and stores nothing.
				if (col >= 7) {
					ContentValues it = new ContentValues();
					it.put("nomenclature_id", p.nomenclature_id.value);
					it.put("price_type_id", p.price_type_id.value);
					it.put("ed_izm_id", p.ed_izm_id.value);
					it.put("edIzm", p.edIzm);
					it.put("price", p.price);
					it.put("priceProcent", p.priceProcent);
					it.put("k", p.k);
					pdu[nps++] = it;
					if (nps >= 300) {
						res.bulkInsert(MTradeContentProvider.PRICES_CONTENT_URI, pdu);
						nps = 0;
					}
				}
				col = 0;
			} else if (bPartialLoad && st.length() > 4 && st.substring(0, 4).equals("@@@#")) {
				// "@@@#" is followed by two fixed-width ids: 113 = 4+73+36 with long ids, 76 =
				// 4+36+36, 22 = 4+9+9; other lengths delete nothing. col returns to 0 so the next
				// line starts a record.
				if (appState.config.useLongIds && st.length() == 113) {
					res.delete(MTradeContentProvider.PRICES_CONTENT_URI, "nomenclature_id=? and price_type_id=?", 
							new String[]{st.substring(4, 77), st.substring(77, 113)});
				}
				if (st.length() == 76) {
					res.delete(MTradeContentProvider.PRICES_CONTENT_URI, "nomenclature_id=? and price_type_id=?", 
							new String[]{st.substring(4, 40), st.substring(40, 76)});
				} else if (st.length() == 22) {
					res.delete(MTradeContentProvider.PRICES_CONTENT_URI, "nomenclature_id=? and price_type_id=?", 
							new String[]{st.substring(4, 13), st.substring(13, 22)});
				}
				col = 0;
			} else {
				switch (col) {
				case -109: {
					// версия данных
					if (bPartialLoad) {
						int ver = Integer.parseInt(st);
						// A version not above the stored one and not negative stops the read; the
						// version row is still written below.
						if (db.pricesVersion >= ver && ver >= 0) {
							last_rec = true;
						} else if (ver < 0) {
							db.pricesVersion = -ver;
							res.delete(MTradeContentProvider.PRICES_CONTENT_URI, null, null);
							bPartialLoad = false;					
						} else {
							db.pricesVersion = ver;
						}
					} else {
						db.pricesVersion = Integer.parseInt(st);
					}
					break;
				}
				case -108: {	// версия PDA
					// The value is not kept; a non-numeric line throws NumberFormatException out
					// of the import.
					Integer.parseInt(st);
					break;
				}
				case 0: {
					p.nomenclature_id = new MyDatabase.MyID(st);
					break;
				}
				case 1: {
					p.price_type_id = new MyDatabase.MyID(st);
					break;
				}
				case 2: {
					p.ed_izm_id = new MyDatabase.MyID(st);
					break;
				}
				case 3: {
					p.edIzm = new String(st);
					break;
				}
				case 4: {
					p.price = Double.parseDouble(st);
					break;
				}
				case 5: {
					p.priceProcent = Double.parseDouble(st);
					break;
				}
				case 6: {
					p.k = Double.parseDouble(st);
					break;
				}
				}
				col++;
			}
		}
		// The last record has no closing "@@@", so it is stored here.
		if (col >= 7) {
			ContentValues it = new ContentValues();
			it.put("nomenclature_id", p.nomenclature_id.value);
			it.put("price_type_id", p.price_type_id.value);
			it.put("ed_izm_id", p.ed_izm_id.value);
			it.put("edIzm", p.edIzm);
			it.put("price", p.price);
			it.put("priceProcent", p.priceProcent);
			it.put("k", p.k);
			pdu[nps++] = it;
			if (nps >= 300) {
				res.bulkInsert(MTradeContentProvider.PRICES_CONTENT_URI, pdu);
				nps = 0;
			}
		}
		// Only the first nps slots belong to this batch; older rows stay in the rest of pdu, so a
		// trimmed copy is sent.
		if (nps > 0) {
			ContentValues rpdu[] = new ContentValues[nps];
			for(int i = 0; i < nps; i++) {
				rpdu[i] = pdu[i];
			}
			res.bulkInsert(MTradeContentProvider.PRICES_CONTENT_URI, rpdu);
		}
		// Written even when the read stopped early.
		ContentValues it = new ContentValues();
		it.put("param", "PRICES");
		it.put("ver", db.pricesVersion);
		res.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, it);
		return true;
	}

	static void writePricesHeader(BufferedWriter writer, UUID client_id, int ver) throws IOException {
		// Same layout the importers read: data version 0, the format version in the PDA version
		// slot, then "@@@" and a record of client id and ver.
		writer.write(String.format("%d\r\n", 0));
		writer.write(String.format("%d\r\n", AppState.getInstance().config.formatVersion));
		writer.write("@@@\r\n");
		writer.write(client_id.toString());
		writer.write("\r\n");
		writer.write(String.format("%d\r\n", ver));
	}

	static boolean importPriceTypes(ContentResolver res, MyDatabase db, String txt, boolean bPartialLoad) {
		if (!bPartialLoad) {
			res.delete(MTradeContentProvider.PRICETYPES_CONTENT_URI, null, null);
		}
		MyDatabase.PriceTypeRecord p = new MyDatabase.PriceTypeRecord();
		String lines[] = txt.split("\n");
		int col = -109;
		boolean last_rec = false;
		for(String st: lines) {
			if (last_rec) break;
			st = st.replace("\r","");
			if (st.isEmpty() && col == -109) continue;
			if (st.equals("@@@")) {
				if (col >= 4) {
					ContentValues it = new ContentValues();
					it.put("id", p.id.value);
					it.put("isFolder", p.isFolder);
					it.put("code", p.code);
					it.put("descr", p.descr);
					res.insert(MTradeContentProvider.PRICETYPES_CONTENT_URI, it);
				}
				col = 0;
			} else if (bPartialLoad && st.length() > 4 && st.substring(0, 4).equals("@@@#")) {
				// Everything after "@@@#" is taken as one id.
				res.delete(MTradeContentProvider.PRICETYPES_CONTENT_URI, "id=?", new String[]{st.substring(4)});
				col = 0;
			} else {
				switch (col) {
				case -109: {
					// версия данных
					if (bPartialLoad) {
						int ver = Integer.parseInt(st);
						if (db.priceTypesVersion >= ver && ver >= 0) {
							last_rec = true;
						} else if (ver < 0) {
							db.priceTypesVersion = -ver;
							res.delete(MTradeContentProvider.PRICETYPES_CONTENT_URI, null, null);
							bPartialLoad = false;					
						} else {
							db.priceTypesVersion = ver;
						}
					} else {
						db.priceTypesVersion = Integer.parseInt(st);
					}
					break;
				}
				case -108: {	// версия PDA
					Integer.parseInt(st);
					break;
				}
				case 0: {
					p.id = new MyDatabase.MyID(st);
					break;
				}
				case 1: {
					p.isFolder = Integer.parseInt(st);
					break;
				}
				case 2: {
					p.code = new String(st);;
					break;
				}
				case 3: {
					p.descr = new String(st);;
					break;
				}
				}
				col++;
			}
		}
		if (col >= 4) {
			ContentValues it = new ContentValues();
			it.put("id", p.id.value);
			it.put("isFolder", p.isFolder);
			it.put("code", p.code);
			it.put("descr", p.descr);
			res.insert(MTradeContentProvider.PRICETYPES_CONTENT_URI, it);
		}
		ContentValues it = new ContentValues();
		it.put("param", "PRICETYPES");
		it.put("ver", db.priceTypesVersion);
		res.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, it);
		return true;
	}

	static void writeEmptyOrder(XmlSerializer serializer, UUID orderUid, int ver) throws IOException{
		serializer.startTag(null, "EmptyOrderPDA");
		serializer.attribute(null, "uid", orderUid.toString());
		serializer.attribute(null, "_version", String.format("%d", ver));
		serializer.endTag(null, "EmptyOrderPDA");
	}

	static boolean importAgreementPrices(ContentResolver res, MyDatabase db, String txt, boolean bPartialLoad) {
		ContentValues pdu[] = new ContentValues[300];
		int nps = 0;
		if (!bPartialLoad) {
			// удаляем записи
			res.delete(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, null, null);
		}
		MyDatabase.AgreementPriceRecord p = new MyDatabase.AgreementPriceRecord();
		String lines[] = txt.split("\n");
		int col = -109;
		boolean last_rec = false;
		for(String st: lines) {
			if (last_rec) break;
			st = st.replace("\r","");
			if (st.isEmpty() && col == -109) continue;
			if (st.equals("@@@")) {
				if (col >= 7) {
					ContentValues it = new ContentValues();
					it.put("agreement30_id", p.agreement30_id.value);
					it.put("nomenclature_id", p.nomenclature_id.value);
					it.put("pack_id", p.pack_id.value);
					it.put("ed_izm_id", p.ed_izm_id.value);
					it.put("edIzm", p.edIzm);
					it.put("price", p.price);
					it.put("k", p.k);
					pdu[nps++] = it;
					if (nps >= 300) {
						res.bulkInsert(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, pdu);
						nps = 0;
					}
				}
				col = 0;
			} else if (bPartialLoad && st.length() > 4 && st.substring(0, 4).equals("@@@#")) {
				// Only 36- or 9-character id pairs; there is no long-id form here.
				if (st.length() == 76) {
					res.delete(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, "agreement30_id=? and nomenclature_id=?", 
							new String[]{st.substring(4, 40), st.substring(40, 76)});
				} else if (st.length() == 22) {
					res.delete(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, "agreement30_id=? and nomenclature_id=?", 
							new String[]{st.substring(4, 13), st.substring(13, 22)});
				}
				col = 0;
			} else {
				switch (col) {
				case -109: {
					// версия данных
					if (bPartialLoad) {
						int ver = Integer.parseInt(st);
						if (db.pricesAgreements30Version >= ver && ver >= 0) {
							last_rec = true;
						} else if (ver < 0) {
							db.pricesAgreements30Version = -ver;
							res.delete(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, null, null);
							bPartialLoad = false;					
						} else {
							db.pricesAgreements30Version = ver;
						}
					} else {
						db.pricesAgreements30Version = Integer.parseInt(st);
					}
					break;
				}
				case -108: {	// версия PDA
					Integer.parseInt(st);
					break;
				}
				case 0: {
					p.agreement30_id = new MyDatabase.MyID(st);
					break;
				}
				case 1: {
					p.nomenclature_id = new MyDatabase.MyID(st);
					break;
				}
				case 2: {
					p.pack_id = new MyDatabase.MyID(st);
					break;
				}
				case 3: {
					p.ed_izm_id = new MyDatabase.MyID(st);
					break;
				}
				case 4: {
					p.edIzm = new String(st);
					break;
				}
				case 5: {
					p.price = Double.parseDouble(st);
					break;
				}
				case 6: {
					p.k = Double.parseDouble(st);
					break;
				}
				}
				col++;
			}
		}
		if (col >= 7) {
			ContentValues it = new ContentValues();
			it.put("agreement30_id", p.agreement30_id.value);
			it.put("nomenclature_id", p.nomenclature_id.value);
			it.put("pack_id", p.pack_id.value);
			it.put("ed_izm_id", p.ed_izm_id.value);
			it.put("edIzm", p.edIzm);
			it.put("price", p.price);
			it.put("k", p.k);
			pdu[nps++] = it;
			if (nps >= 300) {
				res.bulkInsert(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, pdu);
				nps = 0;
			}
		}
		if (nps > 0) {
			ContentValues rpdu[] = new ContentValues[nps];
			for(int i = 0; i < nps; i++) {
				rpdu[i] = pdu[i];
			}
			res.bulkInsert(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, rpdu);
		}
		ContentValues it = new ContentValues();
		it.put("param", "PRICES_AGREEMENTS30");
		it.put("ver", db.pricesAgreements30Version);
		res.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, it);
		return true;
	}

	static void writeAgreementPricesHeader(BufferedWriter writer, UUID client_id, int ver) throws IOException {
		writer.write(String.format("%d\r\n", 0));
		writer.write(String.format("%d\r\n", AppState.getInstance().config.formatVersion));
		writer.write("@@@\r\n");
		writer.write(client_id.toString());
		writer.write("\r\n");
		writer.write(String.format("%d\r\n", ver));
	}

	static boolean importRefunds(ContentResolver res, MyDatabase db, String txt, ArrayList<UUID> missing_requests) {
		MyDatabase.RefundRecord p = new MyDatabase.RefundRecord();
		MyDatabase.RefundLineRecord pp = new MyDatabase.RefundLineRecord();
		String lines[] = txt.split("\n");
		int col = -109;
		boolean importing = false;
		for(String st: lines) {
			st = st.replace("\r","");
			if (st.isEmpty() && col == -109) continue;
			if (st.equals("@@@")) {
				// Fields 0 to 5 make a refund complete.
				if (col >= 6) {
					if (importing) {
						p.weightDoc = calcRefundWeight(res, p, null, false);
						p.dont_need_send = 0;
						MyDatabase.RefundRecord old_refund = p;
						saveRefund(res, old_refund, 0);
						missing_requests.add(p.uid);
					} else {
						db.refundVersions.put(p.uid, p.version);
					}
				}
				col = 0;
			} else {
				switch (col) {
				// Refund files carry no data version; this line is skipped.
				case -109: {
					break;
				}
				case -108: {	// версия PDA
					Integer.parseInt(st);
					break;
				}
				case 0: {
					// Braces are stripped so "{...}" and bare UUIDs parse alike; the newest local
					// refund with this uid is loaded.
					p.uid = UUID.fromString(st.replace("{", "").replace("}", ""));
					Cursor c = res.query(MTradeContentProvider.REFUNDS_CONTENT_URI, new String[]{"_id"}, "uid=?", new String[]{p.uid.toString()}, "datedoc desc");
					// Only refunds already stored locally are merged and saved; for others just
					// uid and version go to db.refundVersions.
					importing = false;
					if (c.moveToNext()) {
						long _id = c.getLong(0);
						// Old quantities move to previousQuantity and quantity drops to 0, so stored
						// lines the file does not repeat end with zero quantity and matched ones
						// are restored below.
						if (loadRefund(res, p, _id)) {
							// запоминаем прежнее количество, чтобы сверить строки из файла
							for(MyDatabase.RefundLineRecord r1: p.lines) {
								r1.previousQuantity = r1.quantity;
								r1.quantity = 0.0;
							}
							importing = true;
						}
					}
					c.close();
					break;
				}
				case 1: {
					p.id = new MyDatabase.MyID(st);
					break;
				}
				case 2: {
					p.numdoc = new String(st);
					break;
				}
				case 3: {
					// Reset here so a record ending before fields 9 to 12 keeps zeros.
					p.version = Integer.parseInt(st);
					p.versionPDA = 0;
					p.version_ack = 0;
					p.versionPDA_ack = 0;
					p.shippingType = 0;
					break;
				}
				case 4: {
					// Bit value 4 sets closed_not_full: code 6 gives 1, code 3 gives 0.
					int code = Integer.parseInt(st);
					p.closed_not_full = ((code & 4) != 0) ? 1 : 0;
					break;
				}
				case 5: {
					p.state = E_REFUND_STATE.E_REFUND_STATE_CREATED;
					// Text matching none of these yields E_REFUND_STATE_UNKNOWN; the CREATED value
					// above is always overwritten.
					E_REFUND_STATE PAR[] = new E_REFUND_STATE[] {
							E_REFUND_STATE.E_REFUND_STATE_LOADED,
							E_REFUND_STATE.E_REFUND_STATE_ACKNOWLEDGED,
							E_REFUND_STATE.E_REFUND_STATE_COMPLETED,
							E_REFUND_STATE.E_REFUND_STATE_QUERY_CANCEL,
							E_REFUND_STATE.E_REFUND_STATE_CANCELED,
							E_REFUND_STATE.E_REFUND_STATE_WAITING_AGREEMENT
					};
					E_REFUND_STATE found = E_REFUND_STATE.E_REFUND_STATE_UNKNOWN;
					for(E_REFUND_STATE par: PAR) {
						if (st.equals(MyDatabase.refundStateToString(par, null))) {
							found = par;
							break;
						}
					}
					p.state = found;
					break;
				}
				case 6: {
					p.comment_closing = new String(st);
					break;
				}
				case 7: {
					p.agreement_id = new MyDatabase.MyID(st);
					break;
				}
				case 8: {
					p.distr_point_id = new MyDatabase.MyID(st);
					break;
				}
				case 9:
					p.versionPDA = Integer.parseInt(st);
					break;
				case 10:
					p.versionPDA_ack = Integer.parseInt(st);
					break;
				case 11:
					p.version_ack = Integer.parseInt(st);
					break;
				case 12: {
					String suffix = "PL:";
					// Only the first ';'-separated number after "PL:" is kept: "PL:12;5;7" sets
					// shippingType 12. The loop ends once the rest is empty.
					if (st.length() > suffix.length() && st.substring(0, suffix.length()).equals(suffix)) {
						int num_c = 0;
						st = st.substring(suffix.length());
						while(true) {
							String r;
							int indexFS = st.indexOf(';');
							if (indexFS >= 0) {
								r = st.substring(0, indexFS);
								indexFS += 1;
							} else {
								r = st;
								indexFS = st.length();
							}
							if (num_c == 0) {
								p.shippingType = Integer.parseInt(r);
							}
							if (indexFS == 0) break;
							num_c += 1;
							st = st.substring(indexFS);
						}
					}
					break;
				}
				case 16:
					pp.nomenclatureId = new MyDatabase.MyID(st);
					break;
				case 17:
					pp.quantity = Double.parseDouble(st);
					pp.quantityRequested = 0.0;
					break;
				case 18:
					pp.coefficient = Double.parseDouble(st);
					break;
				case 19:
					pp.ed = new String(st);
					break;
				case 27: {
					MyDatabase.RefundLineRecord pl = null, pl_exact = null, pl_fuzze = null;
					for(MyDatabase.RefundLineRecord p_ : p.lines) {
						if (p_.nomenclatureId.equals(pp.nomenclatureId)) {
							pl = p_;
							double wild = p_.quantity, net = p_.previousQuantity;
							// A stored line counts as unchanged when its old quantity times k
							// equals the file quantity times k within 0.0001, so 2 at k 6 matches
							// 12 at k 1; wild == 0.0 keeps one stored line from being matched
							// twice.
							if (Math.abs(net * p_.coefficient - pp.quantity * pp.coefficient) < 0.0001 && wild == 0.0) {
								pl_exact = p_;
								break;
							}
						}
					}
					if (pl_exact != null) {
						pl_exact.quantity = pl_exact.previousQuantity;
					} else if (pl_fuzze != null) {
						pl_fuzze.quantity = pp.quantity;
						pl_fuzze.coefficient = pp.coefficient;
						pl_fuzze.ed = pp.ed;
						pl_fuzze.price = pp.price;
						pl_fuzze.total = pp.total;
					} else if (pl != null) {
						// Quantity 0 means no file line has claimed this stored line yet;
						// otherwise the file line is added as a clone, since pp is reused for the
						// next line.
						if (pl.quantity == 0.0) {
							// When k changes, the requested amount is rescaled to the new unit and
							// floored to two decimals; the 1e-6 keeps 5.9999999 from falling to
							// 5.99. Example: 3 at k 12 becomes 6.00 at k 6.
							if (Math.abs(pl.coefficient - pp.coefficient) > 0.0001 && pp.coefficient > 0.0001) {
								// изменился коэффициент
								pl.quantityRequested = Math.floor(pl.quantityRequested * pl.coefficient / pp.coefficient * 100 + 1.0E-6) / 100.0;
							}
							pl.quantity = pp.quantity;
							pl.coefficient = pp.coefficient;
							pl.ed = pp.ed;
							pl.price = pp.price;
							pl.total = pp.total;
						} else {
							// внимание!!! не понятно как это обрабатывать
							p.lines.add(pp.clone());
						}
					} else {
						p.lines.add(pp.clone());
					}
					// Each refund line spans fields 16 to 27; setting 15 here plus the increment
					// below restarts at 16 for the next line, so fields 13 to 15 and 20 to 26 are
					// never read.
					col = 15;
					break;
				}
				}
				col++;
			}
		}
		if (col >= 6) {
			if (importing) {
				p.weightDoc = calcRefundWeight(res, p, null, false);
				p.dont_need_send = 0;
				saveRefund(res, p, 0);
				missing_requests.add(p.uid);
			} else {
				db.refundVersions.put(p.uid, p.version);
			}
		}
		return true;
	}

	static void writeEmptyPayment(XmlSerializer serializer, UUID paymentUid, int ver) throws IOException{
		serializer.startTag(null, "EmptyPaymentPDA");
		serializer.attribute(null, "uid", paymentUid.toString());
		serializer.attribute(null, "_version", String.format("%d", ver));
		serializer.endTag(null, "EmptyPaymentPDA");
	}


	/**
	 * Loads routes and their visit lines from line-based text. Without incremental both tables are
	 * emptied first. The first line is the version, then one more integer, then any lines up to
	 * the first "@@@". Each record is id, code, name, manager, four ignored lines, then repeated
	 * pairs of point id and visit time. Always returns true. A malformed version line throws
	 * NumberFormatException.
	 */
	static boolean importRoutes(ContentResolver cr, MyDatabase db, String sReceived, boolean incremental) {
		// маршруты
		if(!incremental) {
			// очистка таблиц
			cr.delete(MTradeContentProvider.ROUTES_CONTENT_URI, null, null);
			cr.delete(MTradeContentProvider.ROUTES_LINES_CONTENT_URI, null, null);
		}
    	// Both holders are reused across records and never reset, so a field not present in a
    	// record keeps the previous record's value.
    	MyDatabase.RouteHeader header = new MyDatabase.RouteHeader();
    	MyDatabase.RouteVisit data = new MyDatabase.RouteVisit();
		// -109 means the version line is expected next. ++state then moves to -108 for the extra
		// integer. Later negative states only count header lines until "@@@" sets state to 0.
		int state = -109;
		String[] recs = sReceived.split("\n");
		boolean stopped = false;
		for(String recUnFix : recs) {
			if(stopped)
				break;
			String line = recUnFix.replace("\r", ""); 
			// Blank lines are skipped only before the version line. Inside records an empty line
			// still counts as a field.
			if(!line.isEmpty() || state!=-109) {
				// "@@@" closes a record. The header row is written only once id, code and name
				// have been read. Its visit lines were already inserted at each visit time.
				if(line.equals("@@@")) {
					// конец записи для записи в БД
                    if (state >= 3) {
                        ContentValues cv = new ContentValues();
                        cv.put("id", header.id.value);
                        cv.put("code", header.code);
                        cv.put("descr", header.descr);
                        cv.put("manager_id", header.manager_id.value);
                        cr.insert(MTradeContentProvider.ROUTES_CONTENT_URI, cv);
                    }
					state = 0;
					continue; // сразу на следующую запись
				} else if (incremental && line.length()>4 && line.substring(0, 4).equals("@@@#")) {
					// удалить запись в базе, соответствующую в ПДА
					cr.delete(MTradeContentProvider.ROUTES_CONTENT_URI, "id=?", new String[] { line.substring(4) });
					// A deleted route also loses its visit lines, so no lines are left pointing to
					// a missing route.
					cr.delete(MTradeContentProvider.ROUTES_LINES_CONTENT_URI, "route_id=?", new String[] { line.substring(4) });
					state = 0;
					continue;
				}
				switch(state) {
				case -109:
					if(incremental) {
						// A non-negative version not newer than the stored one stops parsing. The
						// version row is still written, with the old value. A negative version
						// asks for a full reload: stored 12 and received -15 clears both tables
						// and stores 15.
						int ver = Integer.parseInt(line);
						if(db.routesVersion >= ver && ver >= 0)
							stopped = true;
						else if(ver < 0) {
							// очищаем таблицу, устанавливаем полученную версию
							db.routesVersion = -ver;
							cr.delete(MTradeContentProvider.ROUTES_CONTENT_URI, null, null);
							cr.delete(MTradeContentProvider.ROUTES_LINES_CONTENT_URI, null, null);
							// From here on "@@@#" lines are no longer deletions. They are read as
							// ordinary fields.
							incremental = false;
						} else
							db.routesVersion = ver;
					} else
						db.routesVersion = Integer.parseInt(line);
					break;
				case -108:
					// The value is parsed only so that a non-numeric line fails. It is not used.
					Integer.parseInt(line); // значение не используется
					break;
				case 0: // id
					header.id = new MyDatabase.MyID(line);
					// Visit numbering restarts at each route, so the first point gets lineno 1.
					data.lineno = 0;
					break;
				case 1: // Код
					header.code = new String(line);
					break;
				case 2: // Наименование
					header.descr = new String(line);
					break;
				case 3: // Менеджер
					header.manager_id = new MyDatabase.MyID(line);
					break;
				// States 4 to 7 have no case, so the four lines after the manager are skipped
				// before the first point.
				case 8: // торговая точка
					data.lineno++;
					data.distr_point_id = new MyDatabase.MyID(line);
					break;
				case 9: // время посещения
					data.visit_time = new String(line);
					// строка маршрута
					{
						ContentValues cv = new ContentValues();
						cv.put("route_id", header.id.value);
						cv.put("lineno", data.lineno);
						cv.put("distr_point_id", data.distr_point_id.value);
						cv.put("visit_time", data.visit_time);
						cr.insert(MTradeContentProvider.ROUTES_LINES_CONTENT_URI, cv);
					}
					// 7 plus the ++state below gives 8, so the next line is read as another point
					// id. Every two lines add one visit.
					state = 7; // опять пойдем по строкам ссылок на торг. точки
					break;
				}
				++state;
			}
		}
		// в конце записи тоже закачиваем, если что
        if(state>=3) {
            // Covers a last record with no closing "@@@". After a closing "@@@" state is 0, so
            // nothing is inserted twice.
            ContentValues cv = new ContentValues();
            cv.put("id", header.id.value);
            cv.put("code", header.code);
            cv.put("descr", header.descr);
            cv.put("manager_id", header.manager_id.value);
            cr.insert(MTradeContentProvider.ROUTES_CONTENT_URI, cv);
        }

		// обновить версию обмена
        {
            ContentValues cv = new ContentValues();
            cv.put("param", "ROUTES");
            cv.put("ver", db.routesVersion);
            cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
        }

		return true;
	}

	/**
	 * Writes a single element with no content, e.g. <EmptyRefundPDA uid="…" _version="5"/>.
	 */
	static void writeEmptyRefundXml(XmlSerializer serializer, UUID currentUuid, int v) throws IOException {
		serializer.startTag(null, "EmptyRefundPDA");

		serializer.attribute(null, "uid", currentUuid.toString());
		serializer.attribute(null, "_version", String.format("%d", v));

		serializer.endTag(null, "EmptyRefundPDA");
	}

	/**
	 * Same layout as importRoutes, but each record is only route id and date. Version handling is
	 * identical and is stored under "ROUTES_DATES".
	 */
	static boolean importRouteDates(ContentResolver cr, MyDatabase db, String sReceived, boolean incremental) {
		// даты маршрутного графика
		if(!incremental) {
			// очистка таблицы
			cr.delete(MTradeContentProvider.ROUTES_DATES_CONTENT_URI, null, null);
		}
    	MyDatabase.RouteDate data = new MyDatabase.RouteDate();
		int state = -109;
		String[] recs = sReceived.split("\n");
		boolean stopped = false;
		for(String recUnFix : recs) {
			if(stopped)
				break;
			String line = recUnFix.replace("\r", ""); 
			if(!line.isEmpty() || state!=-109) {
				if(line.equals("@@@")) {
					// конец записи для записи в БД
					if(state >= 2) {
                        // Needs both route id and date. With state below 2 the record is dropped.
                        ContentValues cv = new ContentValues();
                        cv.put("route_id", data.route_id.value);
                        cv.put("route_date", data.route_date);
                        cr.insert(MTradeContentProvider.ROUTES_DATES_CONTENT_URI, cv);
					}
					state = 0;
					continue; // сразу на следующую запись
				} else if (incremental && line.length()>4 && line.substring(0, 4).equals("@@@#")) {
					// удалить запись в базе, соответствующую в ПДА
					if(line.length() == 48) {
						// id маршрута+дата
						cr.delete(MTradeContentProvider.ROUTES_DATES_CONTENT_URI, "route_id=? and route_date=?", new String[] { line.substring(4, 40), line.substring(40, 48) });
					} else if(line.length() == 21) {
						// короткий id +дата
						cr.delete(MTradeContentProvider.ROUTES_DATES_CONTENT_URI, "route_id=? and route_date=?", new String[] { line.substring(4, 13), line.substring(13, 21) });
					}
					// A deletion line is matched by length. 48 = "@@@#" + 36-char id + 8-char
					// date. 21 = "@@@#" + 9-char id + 8-char date. Any other length deletes
					// nothing but still starts a new record.
					state = 0;
					continue;
				}
				switch(state) {
				case -109:
					if(incremental) {
						int ver = Integer.parseInt(line);
						if(db.routesDatesVersion >= ver && ver >= 0)
							stopped = true;
						else if(ver < 0) {
							// очищаем таблицу, устанавливаем полученную версию
							db.routesDatesVersion = -ver;
							cr.delete(MTradeContentProvider.ROUTES_DATES_CONTENT_URI, null, null);
							incremental = false;
						} else
							db.routesDatesVersion = ver;
					} else
						db.routesDatesVersion = Integer.parseInt(line);
					break;
				case -108:
					Integer.parseInt(line); // значение не используется
					break;
				case 0: // id маршрута
					data.route_id = new MyDatabase.MyID(line);
					break;
				case 1: // дата графика
					data.route_date = new String(line);
					break;
				}
				++state;
			}
		}
		// в конце записи тоже закачиваем, если что
        if(state>=2) {
            ContentValues cv = new ContentValues();
            cv.put("route_id", data.route_id.value);
            cv.put("route_date", data.route_date);
            cr.insert(MTradeContentProvider.ROUTES_DATES_CONTENT_URI, cv);
        }

		// обновить версию обмена
		{
            ContentValues cv = new ContentValues();
            cv.put("param", "ROUTES_DATES");
            cv.put("ver", db.routesDatesVersion);
            cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
		}

		return true;
	}


	/**
	 * Writes the document preamble with CRLF line ends: 0, the format version, "@@@", the client
	 * uid, then the version. With code 7 and version 3: "0\r\n7\r\n@@@\r\n<uid>\r\n3\r\n".
	 */
	static void writeDocumentHeader(BufferedWriter bw, UUID uuidClient, int newVersion) throws IOException {
		bw.write(String.format("%d\r\n", 0));
		bw.write(String.format("%d\r\n", AppState.getInstance().config.formatVersion));
		bw.write("@@@\r\n");

		bw.write(uuidClient.toString()); // клиент
		bw.write("\r\n");

		bw.write(String.format("%d\r\n", newVersion));
	}

	/**
	 * Each line is "#"-separated: date, number, document, client, curator, point, item, quantity,
	 * price. Fields after the ninth are ignored. Rows are stored with targetVersion, and that
	 * version is recorded for uuidB both in the table and in db.movementsVersions.
	 */
	static boolean importMovements(ContentResolver cr, MyDatabase db, String sReceived, UUID uuidB, int targetVersion) {
		// движения документов
		int reccnt = 0;
		final int maxRecs = 300; // максимальное кол-во записей, которые вставляем, перед вставкой
		ContentValues cvals[] = new ContentValues[maxRecs];
		MyDatabase.DocumentEntry mnewr = new MyDatabase.DocumentEntry();
		{ // начали разбирать документ
			String[] strs = sReceived.split("\n");
			for(String astr : strs) {
				String line = astr.replace("\r", "");
				String fstr[] = line.split("#");
				// Lines with fewer than nine fields are skipped, so every stored row has all nine
				// fields from its own line.
				if(fstr.length<9)
					continue; // пропуск записей с недостаточным числом полей
				int col = 0;
				for(String estr : fstr) {
					switch(col) {
					case 0:
						// дата документа
						mnewr.datedoc = new String(estr);
						break;
					case 1:
						// номер документа
						mnewr.numdoc = new String(estr);
						break;
					case 2:
						// ссылка на документ
						mnewr.refdoc = new MyDatabase.MyID(estr);
						break;
					case 3:
						// клиент
						mnewr.clientId= new MyDatabase.MyID(estr);
						break;
					case 4:
						// куратор
						mnewr.curatorId= new MyDatabase.MyID(estr);
						break;
					case 5:
						// торговая точка
						mnewr.distrPointId= new MyDatabase.MyID(estr);
						break;
					case 6:
						// номенклатура
						mnewr.nomenclatureId= new MyDatabase.MyID(estr);
						break;
					case 7:
						// количество
						mnewr.quantity= FormatUtils.parseDouble(estr);
						break;
					case 8:
						// цена
						mnewr.price = FormatUtils.parseDouble(estr);
						break;
					}
					++col;
				}
				// в базу
                ContentValues cv = new ContentValues();
                cv.put("ver", targetVersion);
                cv.put("numdoc", mnewr.numdoc);
                cv.put("datedoc", mnewr.datedoc);
                cv.put("refdoc", mnewr.refdoc.toString());
                cv.put("client_id", mnewr.clientId.toString());
                cv.put("curator_id", mnewr.curatorId.toString());
                cv.put("distr_point_id", mnewr.distrPointId.toString());
                cv.put("nomenclature_id", mnewr.nomenclatureId.toString());
                cv.put("quantity", mnewr.quantity);
                cv.put("price", mnewr.price);
				cvals[reccnt++] = cv;
				// Rows go in batches of 300 to limit bulkInsert size. The array is reused
				// afterwards.
				if(reccnt==maxRecs) {
					// буфер заполнен - вставляем пакетом
					cr.bulkInsert(MTradeContentProvider.SALES_HISTORY_CONTENT_URI, cvals);
					reccnt = 0;
				}
			}
		}
		if(reccnt>0) {
			// Only the first reccnt slots belong to the current batch. The rest still hold rows
			// from the previous batch, or null before the first flush, so they are copied to an
			// exact-size array. For 650 lines: 300 + 300, then 50 copied here.
			ContentValues cvals2[] = new ContentValues[reccnt];
			for(int i = 0; i < reccnt; ++i)
				cvals2[i] = cvals[i];
			cr.bulkInsert(MTradeContentProvider.SALES_HISTORY_CONTENT_URI, cvals2);
		}
		// cохранить версию
        ContentValues cv = new ContentValues();
        cv.put("param", uuidB.toString());
        cv.put("ver", targetVersion);
        cr.insert(MTradeContentProvider.SALES_HISTORY_HEADERS_CONTENT_URI, cv);
		// дополнить список
		db.movementsVersions.put(uuidB, targetVersion);

		return true;
	}

	static void writeEmptyVisitXml(XmlSerializer serializer, UUID currentUuid, int v) throws IOException {
		serializer.startTag(null, "EmptyVisitPDA");

		serializer.attribute(null, "uid", currentUuid.toString());
		serializer.attribute(null, "_version", String.format("%d", v));

		serializer.endTag(null, "EmptyVisitPDA");
	}

	/**
	 * The first non-empty line is the version. Blank lines before it are not counted. After it,
	 * only lines of exactly 36 characters are read as UUIDs and appended to list, which is not
	 * cleared first. Returns -1 if no version line was found. A 36-character line that is not a
	 * UUID throws IllegalArgumentException.
	 */
	static int parseUuidList(ContentResolver cr, MyDatabase db, String sReceived, ArrayList<UUID> list) {
		int curVersion = -1;
		int reccnt = 0;
		{ // начали разбирать uid
			String[] strs = sReceived.split("\n");
			for(String astr : strs) {
				String line = astr.replace("\r", ""); 
				if(reccnt==0) {
					// первой в сообщении должна быть версия
					if(line.isEmpty()) continue;
					curVersion = Integer.parseInt(line);
				} else {
					// дальше идут uid'ы документов
					if(line.length()==36) {
						// считан очередной документ, разбираем
						UUID uid = UUID.fromString(line);
						list.add(uid);
					}
				}
				++reccnt;
			}
		}

		return curVersion;
	}

	/**
	 * With dbid 0 the newest row having the same uid is looked up. The row is then updated by _id.
	 * If no row was updated, including when dbid is still 0, a new one is inserted.
	 */
	static void saveMessage(ContentResolver cr, MyDatabase db, MyDatabase.MessageRecord msg, long dbid) {
		if(dbid==0) {
			// попытаемся сами найти запись, если не нашлось из вызова - добавим
			Cursor cursor = cr.query(MTradeContentProvider.MESSAGES_CONTENT_URI, new String[] { "_id" }, "uid=?", new String[] { msg.uid.toString() }, "datetime desc");
			if(cursor != null) {
				if(cursor.moveToNext()) {
					dbid = cursor.getLong(cursor.getColumnIndex("_id"));
				}
				cursor.close();
			}
		}
		{
            ContentValues cv = new ContentValues();
            cv.put("uid", msg.uid.toString());
            cv.put("sender_id", msg.senderId.toString());
            cv.put("receiver_id", msg.receiverId.toString());
            cv.put("text", msg.text);
            cv.put("fname", msg.fname);
            cv.put("datetime", msg.datetime);
            cv.put("acknowledged", msg.acknowledged);
            cv.put("ver", msg.ver);
            cv.put("type_idx", msg.typeIdx);
            cv.put("date1", msg.date1);
            cv.put("date2", msg.date2);
            cv.put("client_id", msg.clientId.toString());
            cv.put("nomenclature_id", msg.nomenclatureId.toString());
            if(cr.update(MTradeContentProvider.MESSAGES_CONTENT_URI, cv, "_id=?", new String[] { Long.toString(dbid) }) <= 0) {
                Uri newPostId = cr.insert(MTradeContentProvider.MESSAGES_CONTENT_URI, cv);
                dbid = ContentUris.parseId(newPostId);
            }
		}
	}

	static boolean importSimpleDiscounts(ContentResolver cr, MyDatabase db, String sReceived, boolean incremental) {
		if(!incremental) {
			// очистка таблицы
			cr.delete(MTradeContentProvider.SIMPLE_DISCOUNTS_CONTENT_URI, null, null);
		}
    	MyDatabase.SimpleDiscountRecord data = new MyDatabase.SimpleDiscountRecord();
		int state = -109;
		String[] recs = sReceived.split("\n");
		boolean stopped = false;
		for(String recUnFix : recs) {
			if(stopped)
				break;
			String line = recUnFix.replace("\r", ""); 
			if(!line.isEmpty() || state!=-109) {
				if(line.equals("@@@")) {
					// конец записи для записи в БД
                    if (state >= 4) {
                        ContentValues cv = new ContentValues();
                        cv.put("id", data.id.value);
                        cv.put("code", data.code);
                        cv.put("descr", data.descr);
                        cv.put("priceProcent", data.priceProcent);
                        cr.insert(MTradeContentProvider.SIMPLE_DISCOUNTS_CONTENT_URI, cv);
                    }
					state = 0;
					continue; // сразу на следующую запись
				} else if (incremental && line.length()>4 && line.substring(0, 4).equals("@@@#")) {
					// удалить запись в базе, соответствующую в ПДА
					cr.delete(MTradeContentProvider.SIMPLE_DISCOUNTS_CONTENT_URI, "id=?", new String[] { line.substring(4) });
					state = 0;
					continue;
				}
				switch(state) {
				case -109:
					if(incremental) {
						int ver = Integer.parseInt(line);
						if(db.simpleDiscountsVersion >= ver && ver >= 0)
							stopped = true;
						else if(ver < 0) {
							// очищаем таблицу, устанавливаем полученную версию
							db.simpleDiscountsVersion = -ver;
							cr.delete(MTradeContentProvider.SIMPLE_DISCOUNTS_CONTENT_URI, null, null);
							incremental = false;
						} else
							db.simpleDiscountsVersion = ver;
					} else
						db.simpleDiscountsVersion = Integer.parseInt(line);
					break;
				case -108:
					Integer.parseInt(line); // значение не используется
					break;
				case 0: // id
					data.id = new MyDatabase.MyID(line);
					break;
				case 1: // Код
					data.code = new String(line);
					break;
				case 2: // Наименование
					data.descr = new String(line);
					break;
				case 3: // скидка/наценка %
					data.priceProcent = FormatUtils.parseDouble(line);
					break;
				}
				++state;
			}
		}
		// в конце записи тоже закачиваем, если что
        if(state>=4) {
            ContentValues cv = new ContentValues();
            cv.put("id", data.id.value);
            cv.put("code", data.code);
            cv.put("descr", data.descr);
            cv.put("priceProcent", data.priceProcent);
            cr.insert(MTradeContentProvider.SIMPLE_DISCOUNTS_CONTENT_URI, cv);
        }

		// обновить версию обмена
		{
            ContentValues cv = new ContentValues();
            cv.put("param", "SIMPLE_DISCOUNTS");
            cv.put("ver", db.simpleDiscountsVersion);
            cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
		}

		return true;
	}

	/**
	 * Writes the order header, then replaces its lines and, if places are enabled, its places.
	 * backup selects the main or the backup copy, and is also stored in editing_backup. Returns
	 * the row id used.
	 */
	static long saveOrder(ContentResolver cr, MyDatabase.OrderRecord overwrite, long dbid, int backup) {
		ContentValues cv = new ContentValues();
		cv.put("uid", overwrite.uid.toString());
		cv.put("version", overwrite.version);
		cv.put("version_ack", overwrite.version_ack);
		cv.put("versionPDA", overwrite.versionPDA);
		cv.put("versionPDA_ack", overwrite.versionPDA_ack);
		cv.put("id", overwrite.id.toString());
		cv.put("numdoc", overwrite.numdoc);
		cv.put("datedoc", overwrite.datedoc);
		cv.put("client_id", overwrite.client_id.toString());
		cv.put("agreement30_id", overwrite.agreement30_id.toString());
		cv.put("agreement_id", overwrite.agreement_id.toString());
		cv.put("distr_point_id", overwrite.distr_point_id.toString());
		cv.put("comment", overwrite.comment);
		cv.put("comment_closing", overwrite.comment_closing);
		cv.put("comment_payment", overwrite.comment_payment);
		cv.put("closed_not_full", overwrite.closed_not_full);
		cv.put("state", overwrite.state.getCode());
		cv.put("curator_id", overwrite.curator_id.toString());
		cv.put("bw", bwToCode(overwrite.bw));
		cv.put("trade_type", tradeTypeCode(overwrite.trade_type));
		cv.put("datecoord", overwrite.datecoord);
		cv.put("latitude", overwrite.latitude);
		cv.put("longitude", overwrite.longitude);
		cv.put("gpsstate", overwrite.gpsstate);
		cv.put("datecreation", overwrite.datecreation);
		cv.put("gpsaccuracy", overwrite.gpsaccuracy);
		cv.put("accept_coord", overwrite.accept_coord);
		cv.put("dont_need_send", overwrite.dont_need_send);
		cv.put("price_type_id", overwrite.price_type_id.toString());
		cv.put("stock_id", overwrite.stock_id.toString());
		cv.put("sum_doc", overwrite.sumDoc);
		cv.put("sum_shipping", overwrite.sumShipping);
		cv.put("weight_doc", overwrite.weightDoc);
		cv.put("shipping_type", overwrite.shipping_type);
		cv.put("shipping_time", overwrite.shipping_time);
		cv.put("shipping_begin_time", overwrite.shipping_begin_time);
		cv.put("shipping_end_time", overwrite.shipping_end_time);
		cv.put("shipping_date", overwrite.shipping_date);
		cv.put("simple_discount_id", overwrite.simple_discount_id.toString());
		cv.put("create_client", overwrite.create_client);
		// Trimmed last name, first name and surname joined by single spaces. "A", " B", "C" gives
		// "A B C". An empty middle part leaves two spaces.
		cv.put("create_client_descr", overwrite.create_client_lastname.trim() + " " + overwrite.create_client_firstname.trim() + " " + overwrite.create_client_surname.trim());
		cv.put("create_client_surname", overwrite.create_client_surname);
		cv.put("create_client_firstname", overwrite.create_client_firstname);
		cv.put("create_client_lastname", overwrite.create_client_lastname);
		cv.put("card_num", overwrite.card_num);
		cv.put("quant_mw", overwrite.quant_mw);
		cv.put("pay_credit", overwrite.pay_credit);
		cv.put("manager_comment", overwrite.manager_comment);
		cv.put("theme_comment", overwrite.theme_comment);
		cv.put("phone_num", overwrite.phone_num);
		cv.put("editing_backup", backup);
		cv.put("old_id", overwrite.old_id);

		// если не нашли dbid, попытаемся найти строку
		if(dbid==0) { // должно быть поле uid уникальным, но в случае сбоев сделаем на всякий случай
			// The lookup is limited to rows with the same backup flag, so a main order never
			// resolves to its backup copy or the reverse.
			Cursor cursor = cr.query(MTradeContentProvider.ORDERS_CONTENT_URI, new String[] { "_id" }, "uid=? and editing_backup=?", new String[] { overwrite.uid.toString(), Integer.toString(backup) }, "datedoc desc");
			if(cursor != null) {
				if(cursor.moveToNext()) {
					dbid = cursor.getLong(cursor.getColumnIndex("_id"));
				}
				cursor.close();
			}
		}
		if(backup==0) {
			if(cr.update(MTradeContentProvider.ORDERS_CONTENT_URI, cv, "_id=? and editing_backup=0", new String[] { Long.toString(dbid) }) <= 0) {
				// When no main row was updated, an order in E_ORDER_STATE_BACKUP_NOT_SAVED is
				// inserted through the backup URI, not the main one.
				Uri newPostId = cr.insert(overwrite.state == E_ORDER_STATE.E_ORDER_STATE_BACKUP_NOT_SAVED ? MTradeContentProvider.ORDERS_BACKUP_CONTENT_URI : MTradeContentProvider.ORDERS_CONTENT_URI, cv);
				dbid = ContentUris.parseId(newPostId);
			}
		} else {
			if(dbid!=0) {
				cr.update(MTradeContentProvider.ORDERS_BACKUP_CONTENT_URI, cv, "_id=? and editing_backup<>0", new String[] { Long.toString(dbid) });
			} else {
				Uri newPostId = cr.insert(MTradeContentProvider.ORDERS_BACKUP_CONTENT_URI, cv);
				dbid = ContentUris.parseId(newPostId);
			}
		}
		// все строки - удалили старые сразу
		cr.delete(MTradeContentProvider.ORDERS_LINES_CONTENT_URI, "order_id=?", new String[] { Long.toString(dbid) });
		if(overwrite.lines.size() > 0) { // считываем строки
			ContentValues cvl2[] = new ContentValues[overwrite.lines.size()];
			for(MyDatabase.OrderLine l : overwrite.lines) {
				// Lines are renumbered 1..n by list position, and the new number is also written
				// back into each OrderLine.
				l.lineno = overwrite.lines.indexOf(l) + 1; // нумерация по порядку
				cv = new ContentValues();
				cv.put("order_id", Long.toString(dbid));
				cv.put("nomenclature_id", l.nomenclatureId.toString());
				// Each line stores the order's client, not a per-line client.
				cv.put("client_id", overwrite.client_id.toString());
				cv.put("quantity_requested", l.quantityRequested);
				cv.put("quantity", l.quantity);
				cv.put("price", l.price);
				cv.put("total", l.total);
				cv.put("discount", l.discount);
				cv.put("k", l.coefficient);
				cv.put("ed", l.ed);
				cv.put("shipping_time", l.shippingTime);
				cv.put("comment_in_line", l.commentInLine);
				cv.put("lineno", l.lineno);
				cvl2[overwrite.lines.indexOf(l)] = cv;
			}
			cr.bulkInsert(MTradeContentProvider.ORDERS_LINES_CONTENT_URI, cvl2);
		} // строки заказа
		if(AppState.getInstance().config.usePlaces) {
			// места заказа
			cr.delete(MTradeContentProvider.ORDERS_PLACES_CONTENT_URI, "order_id=?", new String[] { Long.toString(dbid) });
			// Places are replaced the same way as lines. An empty list still deletes the old
			// places.
			ContentValues cvl2[] = new ContentValues[overwrite.places.size()];
			for(MyDatabase.OrderPlace l : overwrite.places) {
				cv = new ContentValues();
				cv.put("order_id", Long.toString(dbid));
				cv.put("place_id", l.placeId.toString());
				cvl2[overwrite.places.indexOf(l)] = cv;
			}
			cr.bulkInsert(MTradeContentProvider.ORDERS_PLACES_CONTENT_URI, cvl2);
		}
		return dbid;
	}

    /**
     * Parses the line-based stock feed. It holds a version line, a second numeric header line,
     * then records that each start with "@@@" and hold id, code, description and optional flags. A
     * non-numeric version, header or flags line throws NumberFormatException. Otherwise the method
     * returns true.
     */
    static boolean importStocks(ContentResolver resolver,
                                MyDatabase mDatabase,
                                String response,
                                boolean part) {
        // A full load clears the table before any line is read.
        if (!part)
            resolver.delete(MTradeContentProvider.STOCKS_CONTENT_URI,null,null);
        // One record object is reused for every stock. isFolder and flags are reset in cases 0 and
        // 2, and each record overwrites the other fields.
        MyDatabase.StockRecord stockRecord = new MyDatabase.StockRecord();
        int mode = -109, newver=0;
        boolean allow=true;
        String[] ss = response.split("\n");
        for(String s0:ss) {
            if (!allow)
                break;
            String s = s0.replace("\r","");
            // Blank lines are skipped only before the version line. Once parsing has started, an
            // empty line is a field value, such as an empty description.
            if (!s.isEmpty() || mode!=-109) {
                if (s.equals("@@@")) {
                    // mode reaches 3 once the description is read, so a record without a flags
                    // line is still stored with flags 0.
                    if (mode>=3) {
                        ContentValues cv = new ContentValues();
                        cv.put("id", stockRecord.id.value);
                        cv.put("isFolder",stockRecord.isFolder);
                        cv.put("code", stockRecord.code);
                        cv.put("descr", stockRecord.descr);
                        cv.put("flags", stockRecord.flags);
                        resolver.insert(MTradeContentProvider.STOCKS_CONTENT_URI, cv);
                    }
                    mode = 0;
                } else if (part && s.length()>4 && s.substring(0, 4).equals("@@@#")) {
                    resolver.delete(
                            MTradeContentProvider.STOCKS_CONTENT_URI,
                            "id=?",
                            new String[] { s.substring(4) });
                    mode = 0;
                } else {
                    switch (mode) {
                        case -109:
                            // The first line holds the data version; a negative one means a full reload
                            if (part) {
                                newver = Integer.parseInt(s);
                                // In a partial load, a version that is not newer than the stored
                                // one stops parsing at once, so no rows change. A negative version
                                // stores its absolute value, for example -42 stores 42. It also
                                // clears the table and turns off "@@@#" deletions for the rest of
                                // the input.
                                if (mDatabase.stocksVersion < newver || newver < 0){
                                    if (newver<0) {
                                        mDatabase.stocksVersion = -newver;
                                        resolver.delete(MTradeContentProvider.STOCKS_CONTENT_URI,null,null);
                                        part=false;
                                    }
                                    else
                                        mDatabase.stocksVersion = newver;
                                }
                                else
                                    allow = false;
                            } else {
                                newver = Integer.parseInt(s);
                                mDatabase.stocksVersion = newver;
                            }
                            break;
                        case -108:
                            // The second header line is only checked to be an integer, and its
                            // value is unused. Any further lines before the first "@@@" match no
                            // case and are ignored.
                            Integer.parseInt(s);
                            break;
                        case 0:
                            stockRecord.id = new MyDatabase.MyID(s);
                            stockRecord.isFolder = 0;
                            break;
                        case 1:
                            stockRecord.code = new String(s);
                            break;
                        case 2:
                            stockRecord.descr = new String(s);
                            stockRecord.flags = 0;
                            break;
                        case 3:
                            stockRecord.flags = Integer.parseInt(s);
                            break;
                    }
                    mode++;
                }
            }
        }
        // The last record has no closing "@@@", so it is flushed here under the same mode rule.
        if (mode>=3) {
            ContentValues cv = new ContentValues();
            cv.put("id", stockRecord.id.value);
            cv.put("isFolder",stockRecord.isFolder);
            cv.put("code", stockRecord.code);
            cv.put("descr", stockRecord.descr);
            cv.put("flags", stockRecord.flags);
            resolver.insert(MTradeContentProvider.STOCKS_CONTENT_URI,cv);
        }
        // The version row is written on every call, including when parsing stopped at an old
        // version.
        ContentValues cv = new ContentValues();
        cv.put("param", "STOCKS");
        cv.put("ver", Integer.valueOf(mDatabase.stocksVersion));
        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
        return true;
    }


    /**
     * Writes one order as CRLF-terminated lines opened by "@@@", in a fixed order read by
     * position. Each branch below writes the same number of lines, so later fields keep their
     * place.
     */
    static void writeOrderRecord(BufferedWriter w,
                                        MyDatabase.OrderRecord r,
                                        boolean onlyacknowledged,
                                        boolean doremains) throws IOException {
        AppState appState=AppState.getInstance();
        w.write("@@@\r\n");
        w.write(r.uid.toString() + "\r\n");
        w.write(String.format("%d\r\n", r.version));
        w.write(String.format("%d\r\n", r.versionPDA));
        w.write(String.format("%s\r\n", r.id.toString()));
        w.write(String.format("%s\r\n", r.numdoc));
        w.write(String.format("%s\r\n", r.datedoc));
        w.write(String.format("%s\r\n", r.client_id.toString()));
        w.write(String.format("%s\r\n", FormatUtils.escapeText(r.comment)));
        w.write(String.format("%d\r\n", r.state.getCode()));
        if (appState.config.separateBw) {
            w.write(String.format("%d\r\n", r.bw.getCode()));
        } else if (appState.config.packedBwFormat || appState.config.packedBwFormatExtended) {
            // Two values are packed into one number: closed_not_full plus bw times two. For
            // example, closed_not_full 1 and bw 1 give 3.
            w.write(String.format("%d\r\n", r.closed_not_full + r.bw.getCode() * 2));
        } else {
            w.write(String.format("%d\r\n", r.closed_not_full));
        }
        w.write(String.format("%s\r\n", r.stock_id.toString()));
        w.write(String.format("%s\r\n", r.curator_id.toString()));
        w.write(String.format("%s\r\n", r.datecoord));
        w.write(String.format("%s\r\n", FormatUtils.formatDouble(r.latitude, "%.6f")));
        w.write(String.format("%s\r\n", FormatUtils.formatDouble(r.longitude, "%.6f")));
        w.write(String.format("%d\r\n", r.dont_need_send));
        // With fullShippingPlan, the two agreement ids share one line with no separator, each
        // falling back to the given default.
        if (appState.config.fullShippingPlan)
            w.write(String.format("%s\r\n",
                    r.agreement_id.toStringOrDefault("00000000-0000-0000-0000-000000000000") + r.agreement30_id.toStringOrDefault("00000000-0000-0000-0000-000000000000")));
        else
            w.write(String.format("%s\r\n", r.agreement_id.toString()));
        w.write(String.format("%s\r\n", r.distr_point_id.toString()));
        w.write(String.format("%s\r\n", r.price_type_id.toString()));
        // A payment comment is appended to the closing comment after "PAYMENT=", on the same line.
        if (r.comment_payment.isEmpty()) {
            w.write(String.format("%s\r\n", FormatUtils.escapeText(r.comment_closing)));
        } else {
            w.write(String.format("%sPAYMENT=%s\r\n",
                    FormatUtils.escapeText(r.comment_closing),
                    FormatUtils.escapeText(r.comment_payment)));
        }
        // With onlyacknowledged, the current version is reported as the acknowledged one.
        w.write(String.format("%d\r\n", onlyacknowledged ? r.version : r.version_ack));
        w.write(String.format("%d\r\n", r.versionPDA_ack));
        // The full plan adds the shipping date as a fifth field. Without a shipping plan, two -1
        // lines keep the later fields in place.
        if (appState.config.fullShippingPlan) {
            w.write(String.format(
                    "PL:%d;%d;%s;%s;%s\r\n",
                    r.shipping_type,
                    r.shipping_time,
                    r.shipping_begin_time,
                    r.shipping_end_time,
                    r.shipping_date
            ));
            w.write(String.format("%s\r\n", FormatUtils.formatDouble(r.sumShipping, "%.2f")));
        } else if (appState.config.packedBwFormat || appState.config.packedBwFormatExtended) {
            w.write(String.format("PL:%d;%d;%s;%s\r\n", r.shipping_type, r.shipping_time, r.shipping_begin_time, r.shipping_end_time));
            w.write(String.format("%s\r\n", FormatUtils.formatDouble(r.sumShipping, "%.2f")));
        } else {
            w.write(String.format("%d\r\n", -1));
            w.write(String.format("%d\r\n", -1));
        }
        // Creation time, GPS accuracy and GPS state share one line, separated by ";".
        w.write(String.format("%s;%.2f;%d\r\n", r.datecreation, r.gpsaccuracy, r.gpsstate));
        w.write(String.format("%d\r\n", -1));
        // Each order line takes six lines. The list has no count or end marker, so it ends at the
        // next "@@@" or at the end of output.
        for (MyDatabase.OrderLine orderLine : r.lines) {
            w.write(String.format("%s\r\n", orderLine.nomenclatureId.toString()));
            // The requested quantity follows after ";" only when remains are sent and it differs
            // from the quantity.
            if (orderLine.quantityRequested!=orderLine.quantity && doremains)
                w.write(String.format("%.2f;%.2f\r\n", orderLine.quantity, orderLine.quantityRequested));
            else
                w.write(String.format("%.2f\r\n", orderLine.quantity));
            w.write(String.format("%.2f\r\n", orderLine.coefficient));
            w.write(String.format("%s\r\n", orderLine.ed));
            // A nonzero discount follows the price after ";".
            if (orderLine.discount!=0)
                w.write(String.format("%.2f;%.2f\r\n", orderLine.price, orderLine.discount));
            else
                w.write(String.format("%.2f\r\n", orderLine.price));
            w.write(String.format("%.2f\r\n", orderLine.total));
        }
    }

    /**
     * Each input line is "{id}#sum", and the braces around the id are removed. Parts after the
     * second are ignored, and a line without "#" changes nothing.
     */
    static boolean updateSumShipping(ContentResolver resolver,
                                     MyDatabase mDatabase,
                                     String response) {
        for(String s0:response.split("\n")) {
            String s = s0.replace("\r", "");
            int ii=0;
            String id="";
            for (String i : s.split("#")) {
                switch (ii) {
                    case 0:
                        id = new String(i.replace("{", "").replace("}", ""));
                        break;
                    case 1: {
                        // Every order row with this id gets the new sum. versionPDA is written
                        // back with its own current value, so its content does not change.
                        Cursor cursor =
                                resolver.query(
                                        MTradeContentProvider.ORDERS_CONTENT_URI,
                                        new String[]{
                                                "_id",
                                                "versionPDA"
                                        },
                                        "id=?",
                                        new String[]{id},
                                        "datedoc desc"
                                );
                        int column_index_id = cursor.getColumnIndex("_id");
                        int column_index_versionPDA = cursor.getColumnIndex("versionPDA");
                        while (cursor.moveToNext()) {
                            ContentValues cv = new ContentValues();
                            int versionPDA = cursor.getInt(column_index_versionPDA);
                            cv.put("versionPDA", versionPDA);
                            cv.put("sum_shipping", FormatUtils.parseDouble(i));
                            resolver.update(MTradeContentProvider.ORDERS_CONTENT_URI,
                                    cv,
                                    "_id=?",
                                    new String[]{cursor.getString(column_index_id)});
                        }
                        cursor.close();
                        // The cached sum is set even when no order row matched. UUID.fromString
                        // throws on an id that is not a UUID, and by then the rows are already
                        // updated.
                        mDatabase.sumShippingNotifications.put(UUID.fromString(id), FormatUtils.parseDouble(i));
                        break;
                    }
                }
                ii++;
            }
        }
        return true;
    }

    /**
     * Writes the same order data as writeOrderRecord, as attributes of one OrderPDA element with a
     * Line child per order line. Unlike the text form, the shipping attributes are written
     * whatever the flags.
     */
    static void writeOrderXml(XmlSerializer s, MyDatabase.OrderRecord r, boolean onlyacknowledged, boolean doremains) throws IOException {
        AppState appState=AppState.getInstance();
        s.startTag(null, "OrderPDA");
        s.attribute(null, "uid", r.uid.toString());
        s.attribute(null, "_version", String.format("%d", r.version));
        s.attribute(null, "versionPDA", String.format("%d", r.versionPDA));
        s.attribute(null, "id", r.id.toString());
        s.attribute(null, "numdoc", r.numdoc);
        s.attribute(null, "datedoc", r.datedoc);
        s.attribute(null, "client_id", r.client_id.toString());
        s.attribute(null, "comment", FormatUtils.escapeText(r.comment));
        s.attribute(null, "state", String.format("%d", r.state.getCode()));
        if (appState.config.separateBw) {
            s.attribute(null, "bw", String.format("%d", r.bw.getCode()));
        } else if (appState.config.packedBwFormat || appState.config.packedBwFormatExtended) {
            s.attribute(null, "flags", String.format("%d", r.closed_not_full + r.bw.getCode() * 2));
        } else {
            s.attribute(null, "flags", String.format("%d", r.closed_not_full));
        }
        s.attribute(null, "stock_id", r.stock_id.toString());
        s.attribute(null, "curator_id", r.curator_id.toString());
        s.attribute(null, "datecoord", r.datecoord);
        s.attribute(null, "latitude", FormatUtils.formatDouble(r.latitude, "%.6f"));
        s.attribute(null, "longitude", FormatUtils.formatDouble(r.longitude, "%.6f"));
        s.attribute(null, "dont_need_send", String.format("%d", r.dont_need_send));
        if (appState.config.fullShippingPlan)
            s.attribute(null, "agreement_id72", r.agreement_id.toStringOrDefault("00000000-0000-0000-0000-000000000000") + r.agreement30_id.toStringOrDefault("00000000-0000-0000-0000-000000000000"));
        else
            s.attribute(null, "agreement_id", r.agreement_id.toString());
        s.attribute(null, "distr_point_id", r.distr_point_id.toString());
        s.attribute(null, "price_type_id", r.price_type_id.toString());
        s.attribute(null, "comment_closing", FormatUtils.escapeText(r.comment_closing));
        // comment_payment is its own attribute here and is omitted when empty. Per line,
        // quantity_requested and discount are likewise written only when they apply.
        if (!r.comment_payment.isEmpty())
            s.attribute(null, "comment_payment", FormatUtils.escapeText(r.comment_payment));
        s.attribute(null, "version_ack", String.format("%d", onlyacknowledged ? r.version : r.version_ack));
        s.attribute(null, "versionPDA_ack", String.format("%d", r.versionPDA_ack));
        s.attribute(null, "shipping_type", String.format("%d", r.shipping_type));
        s.attribute(null, "shipping_time", String.format("%d",r.shipping_time));
        s.attribute(null, "shipping_begin_time", r.shipping_begin_time);
        s.attribute(null, "shipping_end_time", r.shipping_end_time);
        s.attribute(null, "shipping_date", r.shipping_date);
        s.attribute(null, "sumShipping", FormatUtils.formatDouble(r.sumShipping, "%.2f"));
        s.attribute(null, "datecreation", r.datecreation);
        s.attribute(null, "gpsaccuracy", FormatUtils.formatDouble(r.gpsaccuracy,"%.2f"));
        s.attribute(null, "gpsstate", String.format("%d", r.gpsstate));
        // XmlSerializer accepts attributes only until the first child tag starts, so every
        // OrderPDA attribute must be set before this loop.
        for (MyDatabase.OrderLine orderLine : r.lines) {
            s.startTag(null, "Line");
            s.attribute(null, "nomenclature_id", orderLine.nomenclatureId.toString());
            s.attribute(null, "quantity", FormatUtils.formatDouble(orderLine.quantity,"%.2f"));
            if (orderLine.quantityRequested!=orderLine.quantity && doremains)
                s.attribute(null, "quantity_requested", FormatUtils.formatDouble(orderLine.quantityRequested,"%.2f"));
            s.attribute(null, "k", FormatUtils.formatDouble(orderLine.coefficient,"%.2f"));
            s.attribute(null, "ed", orderLine.ed);
            s.attribute(null, "price", FormatUtils.formatDouble(orderLine.price,"%.2f"));
            if (orderLine.discount!=0)
                s.attribute(null, "discount", FormatUtils.formatDouble(orderLine.discount,"%.2f"));
            s.attribute(null, "total", FormatUtils.formatDouble(orderLine.total,"%.2f"));
            s.endTag(null, "Line");
        }
        s.endTag(null, "OrderPDA");
    }

    /**
     * Parses the power-of-attorney feed with the same header, "@@@" and "@@@#" rules as
     * importStocks. Fields 0 to 16 fill the record, and rows are bulk-inserted. Non-numeric header
     * lines or a bad sum throw NumberFormatException.
     */
    static boolean importVicariousPowers(
            ContentResolver resolver,
            MyDatabase pDatabase,
            String response,
            boolean part) {
        final int COMMIT_COUNT = 300;
        ContentValues[] cvv = new ContentValues[COMMIT_COUNT];
        int cvi = 0;

        if (!part) {
            resolver.delete(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, null, null);
        }

        // The record is reused, and its fields are overwritten, not reset, between records.
        MyDatabase.VicariousPowerRecord vicariousPower = new MyDatabase.VicariousPowerRecord();
        int mode = -109, newver = 0;
        boolean allow = true;
        String[] ss = response.split("\n");
        for(String s0:ss) {
            if (!allow)
                break;
            String s = s0.replace("\r","");
            if (!s.isEmpty() || mode!=-109) {
                if (s.equals("@@@")) {
                    // The previous record is flushed only if it reached mode 21, the same rule as
                    // the end-of-input check.
                    if (mode >= 21) {
                        ContentValues cv = new ContentValues();
                        cv.put("id", vicariousPower.id.value);
                        cv.put("descr", vicariousPower.descr);
                        cv.put("numdoc", vicariousPower.numdoc);
                        cv.put("datedoc", vicariousPower.datedoc);
                        cv.put("date_action", vicariousPower.date_action);
                        cv.put("comment", vicariousPower.comment);
                        cv.put("client_id", vicariousPower.client_id.toString());
                        cv.put("client_descr", vicariousPower.client_descr);
                        cv.put("agreement_id", vicariousPower.agreement_id.toString());
                        cv.put("agreement_descr", vicariousPower.agreement_descr);
                        cv.put("fio_descr", vicariousPower.fio_descr);
                        cv.put("manager_id", vicariousPower.manager_id.toString());
                        cv.put("manager_descr", vicariousPower.manager_descr);
                        cv.put("organization_id", vicariousPower.organization_id.toString());
                        cv.put("organization_descr", vicariousPower.organization_descr);
                        cv.put("state", vicariousPower.state);
                        cv.put("sum_doc", Double.valueOf(vicariousPower.sum_doc));

                        cvv[cvi++] = cv;
                        // Rows go to the provider in batches of 300, and cvv is reused after each
                        // flush.
                        if (cvi >= COMMIT_COUNT) {
                            resolver.bulkInsert(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, cvv);
                            cvi = 0;
                        }
                    }
                    mode = 0;
                } else if (part && s.length() > 4 && s.substring(0, 4).equals("@@@#")) {
                    resolver.delete(
                            MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI,
                            "id=?",
                            new String[]{s.substring(4)});
                    mode = 0;
                } else {
                    switch (mode) {
                        case -109:
                            // The first line holds the data version; a negative one means a full reload
                            if (part) {
                                newver = Integer.parseInt(s);
                                if (pDatabase.vicariousPowerVersion < newver || newver < 0) {
                                    if (newver < 0) {
                                        pDatabase.vicariousPowerVersion = -newver;
                                        resolver.delete(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, null, null);
                                        part = false;
                                    } else
                                        pDatabase.vicariousPowerVersion = newver;
                                } else
                                    allow = false;
                            } else {
                                newver = Integer.parseInt(s);
                                pDatabase.vicariousPowerVersion = newver;
                            }
                            break;
                        case -108:
                            Integer.parseInt(s);
                            break;
                        case 0:
                            vicariousPower.id = new MyDatabase.MyID(s);
                            break;
                        case 1:
                            vicariousPower.descr = new String(s);
                            break;
                        case 2:
                            vicariousPower.numdoc = new String(s);
                            break;
                        case 3:
                            vicariousPower.datedoc = new String(s);
                            break;
                        case 4:
                            vicariousPower.date_action = new String(s);
                            break;
                        case 5:
                            vicariousPower.state = new String(s);
                            break;
                        case 6:
                            vicariousPower.comment = new String(s);
                            break;
                        case 7:
                            vicariousPower.client_id = new MyDatabase.MyID(s);
                            break;
                        case 8:
                            vicariousPower.client_descr = new String(s);
                            break;
                        case 9:
                            vicariousPower.agreement_id = new MyDatabase.MyID(s);
                            break;
                        case 10:
                            vicariousPower.agreement_descr = new String(s);
                            break;
                        case 11:
                            vicariousPower.fio_descr = new String(s);
                            break;
                        case 12:
                            vicariousPower.manager_id = new MyDatabase.MyID(s);
                            break;
                        case 13:
                            vicariousPower.manager_descr = new String(s);
                            break;
                        case 14:
                            vicariousPower.organization_id = new MyDatabase.MyID(s);
                            break;
                        case 15:
                            vicariousPower.organization_descr = new String(s);
                            break;
                        case 16:
                            vicariousPower.sum_doc = Double.parseDouble(s);
                            break;
                    }
                    mode++;
                }
            }
        }
        // A power of attorney counts as complete only at mode 21. Fields end at case 16, so the
        // four lines after sum_doc are read and dropped, and a record shorter than 21 lines is
        // never stored.
        if (mode>=21) {
            ContentValues cv = new ContentValues();
            cv.put("id", vicariousPower.id.value);
            cv.put("descr", vicariousPower.descr);
            cv.put("numdoc", vicariousPower.numdoc);
            cv.put("datedoc", vicariousPower.datedoc);
            cv.put("date_action", vicariousPower.date_action);
            cv.put("comment", vicariousPower.comment);
            cv.put("client_id", vicariousPower.client_id.toString());
            cv.put("client_descr", vicariousPower.client_descr);
            cv.put("agreement_id", vicariousPower.agreement_id.toString());
            cv.put("agreement_descr", vicariousPower.agreement_descr);
            cv.put("fio_descr", vicariousPower.fio_descr);
            cv.put("manager_id", vicariousPower.manager_id.toString());
            cv.put("manager_descr", vicariousPower.manager_descr);
            cv.put("organization_id", vicariousPower.organization_id.toString());
            cv.put("organization_descr", vicariousPower.organization_descr);
            cv.put("state", vicariousPower.state);
            cv.put("sum_doc", Double.valueOf(vicariousPower.sum_doc));

            cvv[cvi++] = cv;
            if (cvi >= COMMIT_COUNT) {
                resolver.bulkInsert(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, cvv);
                cvi = 0;
            }
        }

        // bulkInsert takes the whole array, so the leftover rows are copied into an array of
        // exactly cvi entries. Passing cvv would also send rows from an earlier batch, or null
        // slots.
        if (cvi > 0) {
            ContentValues[] l;
            l = new ContentValues[cvi];
            for (int i = 0; i < cvi; i++) {
                l[i] = cvv[i];
            }
            resolver.bulkInsert(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, l);
        }

        ContentValues cv = new ContentValues();
        cv.put("param", "VICARIOUS_POWER");
        cv.put("ver", Integer.valueOf(pDatabase.vicariousPowerVersion));
        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
        return true;
    }

    /**
     * Saves a cash payment by row id and returns the row id used. With id 0, the row is found by
     * uid. If no row is updated, a new row is inserted and its id returned, so a nonzero id with
     * no matching row also leads to an insert.
     */
    static long saveCashPayment(
            ContentResolver resolver,
            MyDatabase mDatabase,
            MyDatabase.CashPaymentRecord cp,
            long id) {

        ContentValues cv = new ContentValues();
        cv.put("uid", cp.uid.toString());
        cv.put("version", cp.version);
        cv.put("version_ack", cp.versionAck);
        cv.put("versionPDA", cp.versionPDA);
        cv.put("versionPDA_ack", cp.versionPDAAck);
        cv.put("id", cp.id.toString());
        cv.put("numdoc", cp.numdoc);
        cv.put("datedoc", cp.datedoc);
        cv.put("client_id", cp.clientId.toString());
        cv.put("agreement_id", cp.agreementId.toString());
        cv.put("comment", cp.comment);
        cv.put("comment_closing", cp.commentClosing);
        cv.put("curator_id", cp.managerId.toString());
        cv.put("manager_descr", cp.stuffManagerName);
        cv.put("organization_descr", cp.stuffOrganizationName);
        cv.put("state", cp.state.getCode());
        cv.put("vicarious_power_id", cp.vicariousPowerId.toString());
        cv.put("vicarious_power_descr", cp.vicariousPowerDescr);
        cv.put("sum_doc", cp.sumDoc);
        cv.put("datecoord", cp.datecoord);
        cv.put("latitude", cp.latitude);
        cv.put("longitude", cp.longitude);
        cv.put("datecreation", cp.datecreation);
        cv.put("gpsstate", cp.gpsstate);
        cv.put("gpstype", cp.gpstype);
        cv.put("gpsaccuracy", cp.gpsaccuracy);
        cv.put("accept_coord", cp.accept_coord);
        cv.put("distr_point_id", cp.distrPointId.toString());

        // Without a row id, look the payment up by its uid
        if (id == 0) {
            // If several rows share the uid, the one with the latest datedoc is taken.
            Cursor cursor = resolver.query(
                    MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI,
                    new String[]{"_id"},
                    "uid=?",
                    new String[]{cp.uid.toString()},
                    "datedoc desc");
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    int column_index_id = cursor.getColumnIndex("_id");
                    id = cursor.getLong(column_index_id);
                }
                cursor.close();
            }
        }

        boolean updated = resolver.update(
                MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI,
                cv,
                "_id=?",
                new String[]{Long.toString(id)}) > 0;
        if (!updated) {
            // parseId reads the new row id from the last path segment of the returned Uri.
            Uri u = resolver.insert(MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI, cv);
            id = ContentUris.parseId(u);
        }
        return id;
    }

	//**********************************************************************************************
	public static class Balance
	{
		public String descr;
		public double saldo;
		public double saldoPast;

		public Balance(String descr, double saldo, double saldoPast)
		{
			this.descr = descr;
			this.saldo = saldo;
			this.saldoPast = saldoPast;
		}

		public static HashMap<String, Balance> loadBalances(ContentResolver cr, List<String> clientIds)
		{
			HashMap<String, Balance> balances = new HashMap<String, Balance>();

			// An empty list returns an empty map without querying.
			if (clientIds.size() > 0)
			{
				// One argument per id, filled from index 0 by buildPlaceholders.
				String[] args = new String[clientIds.size()];
				String cid = DataExchange.buildPlaceholders(clientIds, args, 0);
				cid = "id in " + cid;
				Cursor crClientBo = cr.query(MTradeContentProvider.SALDO_CONTENT_URI, new String[] {"id", "descr", "saldo", "saldo_past"},
						cid, args, "descr");
				while (crClientBo.moveToNext())
				{
					// Keyed by the id column; ids with no saldo row are absent from the map.
					balances.put(crClientBo.getString(0), new Balance(crClientBo.getString(1), crClientBo.getDouble(2), crClientBo.getDouble(3)));
				}
				crClientBo.close();
			}
			return balances;
		}
	}
	//**********************************************************************************************
/**
 * Result of one section load. The constructors shown always leave uids null and count 0.
 */
	public static class LoadResult
	{
		boolean success;
		String message;
		ParseMode mode;
		ArrayList<UUID> uids;
		int count;
		/**
		 * The shorter constructors leave message empty, uids null and count 0.
		 */
		LoadResult(boolean success)
		{
			this.success = success;
			this.message = "";
			this.mode = null;
			this.uids = null;
			this.count = 0;
		}
		LoadResult(boolean success, ParseMode mode)
		{
			this.success = success;
			this.message = "";
			this.mode = mode;
			this.uids = null;
			this.count = 0;
		}
		LoadResult(boolean success, ParseMode mode, String message)
		{
			this.success = success;
			this.message = message;
			this.mode = mode;
			this.uids = null;
			this.count = 0;
		}
	}
	//**********************************************************************************************
	static boolean applyRouteVersions(ContentResolver cr, MyDatabase sqliteDb, String content, ArrayList<UUID> uids)
	{
		Long lid = 0L;
		class LineVersion
		{
			int lineno;
			String distrPointId;
			int version, versionAck, versionPda, versionPdaAck;
		}
		class LineList
		{
			ArrayList<LineVersion> lines;
		}
		LineList lineList = new LineList();
		lineList.lines = new ArrayList<LineVersion>();

		UUID udr = null;
		int numLine = -1;
		boolean hasRoute = false, linesSame = false, versionsSame = false, updated = false;

		//-----------------------------------------------
		// -109: before the first record; 0: route uid; 120..124: one route line
		int state = -109;
		String[] lines = content.split("\n");
		for (String line: lines)
		{
			line = line.replace("\r", "");
			if (line.isEmpty() && state == -109)
				continue;
			else if (line.equals("@@@"))
			{
				// A record is closed only once state has reached 6, i.e. the uid line and five
				// more were read. Shorter records write nothing because updated was cleared at the
				// uid line.
				if (state >= 6)
				{
					if (hasRoute)
					{
						// When the incoming lines differ from the stored ones, or never reached
						// the last stored line, and every line is fully acknowledged both ways,
						// each line's versionPDA is raised by one so it gets ahead of its
						// versionPDA_ack.
						if (!linesSame || !versionsSame)
						{
							boolean sameVersions = true;
							for (LineVersion lv: lineList.lines)
							{
								if (lv.versionPda != lv.versionPdaAck || lv.version != lv.versionAck)
								{
									sameVersions = false;
									break;
								}
							}
							if (sameVersions)
							{
								for (LineVersion lv: lineList.lines)
									lv.versionPda++;
								updated = true;
							}
						}
					}
					else // ид первой строки отсутствует в маршрутах
						sqliteDb.missingRealRoutes.put(udr, 0);
				}
				if (updated)
				{
					// One ContentValues is reused, but all five keys are put for every line, so
					// nothing carries over between lines. Every stored line is written, not only
					// the changed ones.
					ContentValues cvLineItem = new ContentValues();
					for (LineVersion lv: lineList.lines)
					{
						cvLineItem.put("distr_point_id", lv.distrPointId);
						cvLineItem.put("version", lv.version);
						cvLineItem.put("version_ack", lv.versionAck);
						cvLineItem.put("versionPDA", lv.versionPda);
						cvLineItem.put("versionPDA_ack", lv.versionPdaAck);
						cr.update(MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI, cvLineItem, "real_route_id=? and lineno=?",
								new String[] {Long.toString(lid), String.valueOf(lv.lineno)});
					}
				}
				state = 0;
			}
			else
			{
				if (state == -108)
				{
					Integer.parseInt(line);
				}
				else if (state == 0) // route uid
				{
					// Braces are stripped so both the braced and the bare uuid form parse; a
					// malformed uid throws out of this method.
					udr = UUID.fromString(line.replace("{","").replace("}",""));
					// If several routes share the uid, the first row by route_date descending, the
					// newest, is used.
					Cursor c = cr.query(MTradeContentProvider.REAL_ROUTES_DATES_CONTENT_URI, new String[] {"_id"}, "uid=?",
							new String[] {udr.toString()}, "route_date desc");
					if (c.moveToNext())
					{
						lid = c.getLong(0);
						hasRoute = true;
					}
					else
					{
						// a visit not on the device has no lines to change
						hasRoute = false;
						lid = 0L;
					}
					c.close();

					lineList.lines.clear();
					c = cr.query(MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI,
							new String[] {"_id", "lineno", "distr_point_id",
									"version", "version_ack", "versionPDA", "versionPDA_ack"},
							"real_route_id=?", new String[] {Long.toString(lid)}, "lineno");
					int columnLineNo = c.getColumnIndex("lineno");
					int columnDistrPointId = c.getColumnIndex("distr_point_id");
					int columnVersion = c.getColumnIndex("version");
					int columnVersionAck = c.getColumnIndex("version_ack");
					int columnVersionPda = c.getColumnIndex("versionPDA");
					int columnVersionPdaAck = c.getColumnIndex("versionPDA_ack");
					while (c.moveToNext())
					{
						LineVersion lv = new LineVersion();
						lv.lineno = c.getInt(columnLineNo);
						lv.distrPointId = c.getString(columnDistrPointId);
						lv.version = c.getInt(columnVersion);
						lv.versionAck = c.getInt(columnVersionAck);
						lv.versionPda = c.getInt(columnVersionPda);
						lv.versionPdaAck = c.getInt(columnVersionPdaAck);
						lineList.lines.add(lv);
					}
					c.close();
					// Each record starts with linesSame true until a mismatch is seen, and
					// versionsSame false until the last stored line arrives.
					linesSame = true;
					versionsSame = false;
					updated = false;
				}
				else if (state == 8 || state == 134) // next route line begins
				{
					state = 119;
				}
				else if (state == 120) // LineNo
				{
					numLine = Integer.parseInt(line);
					// LineNo is 1-based against the stored lines list. An out-of-range number
					// marks the lines as differing and sets numLine to -1, so the field lines of
					// that route line are ignored.
					if (numLine <= 0 || numLine > lineList.lines.size())
					{
						linesSame = false;
						numLine = -1;
					}
					// Only a record that reaches the last stored line number sets versionsSame;
					// one that stops short leaves it false.
					if (numLine == lineList.lines.size())
						versionsSame = true;
				}
				else if (state == 121) // Version
				{
					if (numLine > 0)
					{
						int version = Integer.parseInt(line);
						LineVersion lv = lineList.lines.get(numLine - 1);
						if (lv.version != version)
						{
							lv.version = version;
							updated = true;
						}
					}
				}
				else if (state == 122) // Version_ack
				{
					if (numLine > 0)
					{
						int versionAck = Integer.parseInt(line);
						LineVersion lv = lineList.lines.get(numLine - 1);
						if (lv.versionAck != versionAck)
						{
							lv.versionAck = versionAck;
							updated = true;
						}
					}
				}
				else if (state == 123) // VersionPDA
				{
					if (numLine > 0)
					{
						int versionPda = Integer.parseInt(line);
						// The incoming VersionPDA is compared but never stored; a mismatch only
						// forces the write and the version check.
						if (lineList.lines.get(numLine - 1).versionPda != versionPda)
						{
							linesSame = false;
							updated = true;
						}
					}
				}
				else if (state == 124) // VersionPDA_ack
				{
					if (numLine > 0)
					{
						int versionPdaAck = Integer.parseInt(line);
						LineVersion lv = lineList.lines.get(numLine - 1);
						if (lv.versionPdaAck != versionPdaAck)
						{
							lv.versionPdaAck = versionPdaAck;
							updated = true;
						}
						// A local versionPDA that differs from the incoming ack also marks the
						// lines as differing.
						if (lv.versionPda != versionPdaAck)
							linesSame = false;
					}
				}
				state++;
			}
		}
		//-----------------------------------------------
		if (state >= 6)
		{
			// Same closing step as on a marker, for the last record, which no "@@@" follows.
			if (hasRoute)
			{
				if (!linesSame || !versionsSame)
				{
					boolean sameVersions = true;
					for (LineVersion lv: lineList.lines)
					{
						if (lv.versionPda != lv.versionPdaAck || lv.version != lv.versionAck)
						{
							sameVersions = false;
							break;
						}
					}
					if (sameVersions)
					{
						for (LineVersion lv: lineList.lines)
							lv.versionPda++;
						updated = true;
					}
				}
			}
			else // ид первой строки отсутствует в маршрутах
				sqliteDb.missingRealRoutes.put(udr, 0);
		}
		if (updated)
		{
			ContentValues cvLineItem = new ContentValues();
			for (LineVersion lv: lineList.lines)
			{
				cvLineItem.put("distr_point_id", lv.distrPointId);
				cvLineItem.put("version", lv.version);
				cvLineItem.put("version_ack", lv.versionAck);
				cvLineItem.put("versionPDA", lv.versionPda);
				cvLineItem.put("versionPDA_ack", lv.versionPdaAck);
				cr.update(MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI, cvLineItem, "real_route_id=? and lineno=?",
						new String[] {Long.toString(lid), String.valueOf(lv.lineno)});
			}
		}
		return true;
	}
	//**********************************************************************************************
	static void writePaymentRecordText(BufferedWriter writer, MyDatabase.CashPaymentRecord pr, boolean noConfirm) throws IOException
	{
		// Fields carry no names, so their order after the "@@@" marker is the record format; each
		// line ends with CRLF.
		writer.write("@@@\r\n");
		writer.write(pr.uid.toString());
		writer.write("\r\n");
		writer.write(String.format("%s\r\n", pr.id.toString()));      // Pr.id
		writer.write(String.format("%s\r\n", pr.numdoc)); // numdoc
		writer.write(String.format("%d\r\n", pr.version));           // _version
		writer.write(String.format("%s\r\n", pr.datedoc));  // Pr.DateDoc
		writer.write(String.format("%d\r\n", pr.state.getCode())); // state_id
		writer.write(String.format("%s\r\n", FormatUtils.escapeText(pr.comment))); // comment
		writer.write(String.format("%s\r\n", FormatUtils.escapeText(pr.commentClosing))); // comment_closing
		writer.write(String.format("%s\r\n", pr.clientId.toString())); // client_id
		writer.write(String.format("%s\r\n", pr.agreementId.toString())); // agreement_id
		writer.write(String.format("%d\r\n", pr.versionPDA));           // versionPDA
		writer.write(String.format("%d\r\n", pr.versionPDAAck)); // versionPDA_ack
		// With noConfirm, version_ack is sent equal to version.
		writer.write(String.format("%d\r\n", noConfirm ? pr.version : pr.versionAck)); // version_ack
		writer.write(String.format("%s\r\n", pr.managerId.toString())); // manager_id
		writer.write(String.format("%s\r\n", FormatUtils.formatDouble(pr.sumDoc, "%.2f"))); // sumDoc
		writer.write(String.format("%s\r\n", pr.stuffManagerName)); // stuff_manager_name
		writer.write(String.format("%s\r\n", pr.stuffOrganizationName)); // stuff_organization_name
		writer.write(String.format("%s\r\n", pr.vicariousPowerId.toString())); // vicarious_power_id
		writer.write(String.format("%s\r\n", pr.vicariousPowerDescr)); // vicarious_power_descr
		writer.write(String.format("%s\r\n", pr.datecoord)); // datecoord
		writer.write(String.format("%s\r\n", FormatUtils.formatDouble(pr.latitude, "%.6f"))); // latitude
		writer.write(String.format("%s\r\n", FormatUtils.formatDouble(pr.longitude, "%.6f"))); // longitude
		writer.write(String.format("%s\r\n", pr.distrPointId.toString())); // distr_point_id
	}
	//**********************************************************************************************
	static LoadResult parseXml(Context context, MyDatabase sqliteDb, InputStream source, boolean noConfirm)
	{
		LoadResult result = new LoadResult(false);
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(source, "utf-8");
			//-----------------------------------------------
			final String EL_MESSAGES = "messages";
			final String EL_MESSAGE = "message";

			final String AT_UID = "uid";
			final String AT_FLAGS = "flags";
			final String AT_TEXT = "text";
			final String AT_SENDER = "sender";
			final String AT_RECEIVER = "receiver";
			final String AT_FILENAME = "filename";
			final String AT_DATETIME = "datetime";
			final String AT_VERSION = "ver";
			final String AT_TYPE_IDX = "type_idx";
			ContentResolver cr = context.getContentResolver();
			//-----------------------------------------------
			MyDatabase.MessageRecord messageRecord = new MyDatabase.MessageRecord();

			int eventType;
			ParseMode currentMode = ParseMode.E_MODE_INIT;
			ArrayList<ParseMode> parseModes = new ArrayList<ParseMode>();
			for (eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
			{
				if (eventType == XmlPullParser.START_DOCUMENT)
				{
					System.out.println("Start document");
					currentMode = ParseMode.E_MODE_NODE;
				}
				else if (eventType == XmlPullParser.START_TAG)
				{
					// The mode in force before this tag is pushed and restored at its END_TAG, so
					// every element returns to its parent's mode.
					parseModes.add(currentMode);
					String tag = parser.getName();
					// Set before handling the section's tag, so an exception thrown while loading it
					// leaves a message naming the section; the children of a section that its
					// loader skipped leave the loader's empty message.
					if (parser.getDepth() == 1)
						result.message = "Error loading " + tag;
					if (currentMode == ParseMode.E_MODE_NODE && tag.equals(EL_MESSAGES))
						currentMode = ParseMode.E_MODE_MESSAGES; // MODE = <MESSAGES>
					else if (currentMode == ParseMode.E_MODE_MESSAGES && tag.equals(EL_MESSAGE))
					{
						currentMode = ParseMode.E_MODE_MESSAGE; // MODE = <MESSAGE>
						messageRecord = new MyDatabase.MessageRecord();
						// A missing uid, flags, ver or type_idx attribute throws here, which ends
						// the whole parse in the catch below.
						messageRecord.uid = UUID.fromString(parser.getAttributeValue(null, AT_UID));
						messageRecord.acknowledged = Integer.parseInt(parser.getAttributeValue(null, AT_FLAGS));
						messageRecord.senderId = new MyDatabase.MyID(parser.getAttributeValue(null, AT_SENDER));
						messageRecord.receiverId = new MyDatabase.MyID(parser.getAttributeValue(null, AT_RECEIVER));
						messageRecord.fname = parser.getAttributeValue(null, AT_FILENAME);
						messageRecord.datetime = parser.getAttributeValue(null, AT_DATETIME);
						messageRecord.ver = Integer.parseInt(parser.getAttributeValue(null, AT_VERSION));
						messageRecord.typeIdx = Integer.parseInt(parser.getAttributeValue(null, AT_TYPE_IDX));
						if (noConfirm)
						{
							Cursor crMessage = cr.query(MTradeContentProvider.MESSAGES_CONTENT_URI, new String[] {"ver", "acknowledged"},
									"uid=?", new String[] {messageRecord.uid.toString()}, null);
							if (crMessage != null && crMessage.moveToNext())
							{
								int columnAcknowledged = crMessage.getColumnIndex("acknowledged");
								int columnVer = crMessage.getColumnIndex("ver");
								int acknowledged = crMessage.getInt(columnAcknowledged);
								int ver = crMessage.getInt(columnVer);
								// The stored 0x10 bit is carried over only when the incoming copy
								// has the same version, neither copy has bit 4, and the incoming
								// flags lack 0x10. In every other case the flags stay as sent.
								if ((messageRecord.acknowledged & 4) == 0 && (messageRecord.acknowledged & 0x10) == 0
										&& (acknowledged & 4) == 0 && (acknowledged & 0x10) != 0
										&& messageRecord.ver == ver)
									messageRecord.acknowledged |= 0x10;
							}
							if (crMessage != null)
								crMessage.close();
						}
					}
					else if (currentMode == ParseMode.E_MODE_MESSAGE && tag.equals(AT_TEXT))
					{
						currentMode = ParseMode.E_MODE_MESSAGE_TEXT;
					}
					else if (currentMode == ParseMode.E_MODE_MESSAGE && tag.equals("report"))
					{
						currentMode = ParseMode.E_MODE_MESSAGE_REPORT;
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("Agents"))
					{
						result = loadAgents(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("Agreements"))
					{
						result = loadAgreements(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("Clients"))
					{
						result = loadClients(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("Curators"))
					{
						result = parseCurators(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("Debts"))
					{
						result = parseDebts(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("DebtsExt"))
					{
						result = parseDebtsExt(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("Equipment"))
					{
						result = parseEquipment(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("EquipmentRests"))
					{
						result = importEquipmentRests(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("Nomenclature"))
					{
						result = importNomenclature(context, sqliteDb, parser, noConfirm);
						loadCatalogueGroups(cr, context.getResources(), "     0   ");
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("OrdersM"))
					{
						result = parseOrders(context, sqliteDb, parser, new ArrayList<UUID>());
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("PaymentsM"))
					{
						result = loadPayments(context, sqliteDb, parser, new ArrayList<UUID>());
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("RefundsM"))
					{
						result = parseRefunds(context, sqliteDb, parser, new ArrayList<UUID>());
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("DistribsM"))
					{
						result = parseDistribsRecords(context, sqliteDb, parser, new ArrayList<UUID>());
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("VicariousPower"))
					{
						result = parseVicariousPowers(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("VisitsM"))
					{
						result = loadVisitUpdates(context, sqliteDb, parser, new ArrayList<UUID>());
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("GPS_M"))
					{
						// Fields are set on the current result rather than a new one, so uids
						// keeps whatever it already held.
						int count = importPaymentPartners(context, sqliteDb, parser);
						result.mode = ParseMode.E_MODE_GPS_M;
						result.success = true;
						result.message = context.getString(R.string.message_gps_updates_loaded);
						result.count = count;
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("Organizations"))
					{
						result = parseOrganizations(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("Prices"))
					{
						result = loadPrices(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("PricesAgreements30"))
					{
						result = parsePricesAgreements(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("PriceTypes"))
					{
						result = loadPriceTypes(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("Rests"))
					{
						result = loadRests(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("RouteDates"))
					{
						result = loadRouteDates(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("Routes"))
					{
						result = importRoutes(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("Stocks"))
					{
						result = importStocks(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("SumShippingNotificationsM"))
					{
						result = parseSumShippingNotifications(context, sqliteDb, parser);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("DistrPoints"))
					{
						result = parseDistrPoints(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("DistribsContracts"))
					{
						result = parseDistribsContracts(context, sqliteDb, parser, noConfirm);
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("SalesHistoryHeader"))
					{
						int version = parseSalesHistoryHeaders(context, sqliteDb, parser, new ArrayList<UUID>());
						// A positive version means headers were loaded. Only after loading are
						// rows whose ver differs from it deleted from both tables.
						if (version > 0)
						{
							result.mode = ParseMode.E_MODE_SALES_HISTORY_HEADERS;
							result.success = true;
							result.message = context.getString(R.string.message_sales_history_header_loaded);
							// удаляем старые записи
							cr.delete(MTradeContentProvider.SALES_HISTORY_HEADERS_CONTENT_URI, "ver<>?", new String[] {String.valueOf(version)});
							cr.delete(MTradeContentProvider.SALES_HISTORY_CONTENT_URI, "ver<>?", new String[] {String.valueOf(version)});
						}
					}
					//---------------------------------------
					else
					{
						// Any other tag puts its whole subtree in E_MODE_UNKNOWN, since no branch
						// matches from that mode. Text and end tags inside it are then ignored.
						currentMode = ParseMode.E_MODE_UNKNOWN;
					}
				}
				//-----------------------------------------------
				else if (eventType == XmlPullParser.END_TAG)
				{
					System.out.println("End tag " + parser.getName());
					switch (currentMode)
					{
					case E_MODE_MESSAGE:
						// Flag bit 1 deletes the stored message with this uid instead of inserting
						// the record.
						if ((messageRecord.acknowledged & 1) != 0)
							cr.delete(MTradeContentProvider.MESSAGES_CONTENT_URI, "uid=?", new String[] {messageRecord.uid.toString()});
						else
						{
							ContentValues values = new ContentValues();
							values.put("uid", messageRecord.uid.toString());
							values.put("sender_id", messageRecord.senderId.toString());
							values.put("receiver_id", messageRecord.receiverId.toString());
							values.put(AT_TEXT, messageRecord.text);
							values.put("report", messageRecord.report);
							values.put("fname", messageRecord.fname);
							values.put("datetime", messageRecord.datetime);
							values.put("acknowledged", messageRecord.acknowledged);
							values.put("ver", messageRecord.ver);
							values.put("type_idx", messageRecord.typeIdx);
							cr.insert(MTradeContentProvider.MESSAGES_CONTENT_URI, values);
						}
						result.success = true;
						result.message = context.getString(R.string.message_messages_loaded);
						break;
					//---------------------------------------
					default:
						break;
					}
					currentMode = parseModes.get(parseModes.size() - 1);
					parseModes.remove(parseModes.size() - 1);
				}
				//-----------------------------------------------
				else if (eventType == XmlPullParser.TEXT)
				{
					System.out.println("Text " + parser.getText());
					switch(currentMode)
					{
					case E_MODE_MESSAGE_TEXT:
						messageRecord.text = parser.getText();
						break;
					//---------------------------------------
					case E_MODE_MESSAGE_REPORT:
						messageRecord.report = parser.getText();
						break;
					default:
						break;
					}
				}
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			result.success = false;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			result.success = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			result.success = false;
		}
		//-----------------------------------------------
		return result;
	}
	//**********************************************************************************************
	static void writePaymentRecordXml(XmlSerializer ser, MyDatabase.CashPaymentRecord pr, boolean noConfirm) throws IOException
	{
		AppState.getInstance();
		ser.startTag(null, "PaymentRecord");
		ser.attribute(null, "uid", pr.uid.toString());
		ser.attribute(null, "id", pr.id.toString());
		ser.attribute(null, "numdoc", pr.numdoc);
		ser.attribute(null, "_version", String.format("%d", pr.version));
		ser.attribute(null, "datedoc", pr.datedoc);
		ser.attribute(null, "state", String.format("%d", pr.state.getCode()));
		ser.attribute(null, "comment", FormatUtils.escapeText(pr.comment));
		ser.attribute(null, "comment_closing", FormatUtils.escapeText(pr.commentClosing));
		ser.attribute(null, "client_id", pr.clientId.toString());
		ser.attribute(null, "agreement_id", pr.agreementId.toString());
		ser.attribute(null, "versionPDA", String.format("%d", pr.versionPDA));
		ser.attribute(null, "versionPDA_ack", String.format("%d", pr.versionPDAAck));
		// As in the text form, noConfirm sends version_ack equal to version.
		ser.attribute(null, "version_ack", String.format("%d", noConfirm ? pr.version : pr.versionAck));
		ser.attribute(null, "manager_id", pr.managerId.toString());
		ser.attribute(null, "sumDoc", FormatUtils.formatDouble(pr.sumDoc, "%.2f"));
		ser.attribute(null, "stuff_manager_name", pr.stuffManagerName);
		ser.attribute(null, "stuff_organization_name", pr.stuffOrganizationName);
		ser.attribute(null, "vicarious_power_id", pr.vicariousPowerId.toString());
		ser.attribute(null, "vicarious_power_descr", pr.vicariousPowerDescr);
		ser.attribute(null, "datecoord", pr.datecoord);
		ser.attribute(null, "latitude", FormatUtils.formatDouble(pr.latitude, "%.6f"));
		ser.attribute(null, "longitude", FormatUtils.formatDouble(pr.longitude, "%.6f"));
		ser.attribute(null, "distr_point_id", pr.distrPointId.toString());
		ser.endTag(null, "PaymentRecord");
	}
	//**********************************************************************************************
	
	/**
	 * Reads one Agents section. The parser must sit on the section's start tag. A "ver" attribute
	 * is required, since parseInt throws on a missing or non-numeric value.
	 */
	static LoadResult loadAgents(Context context, MyDatabase db, XmlPullParser xpp, boolean delta) throws IOException, XmlPullParserException {
		
		ContentResolver cr = context.getContentResolver();
		ContentValues cv = new ContentValues();
	
		int eventType;
		
		List<ParseMode> modes = new ArrayList<ParseMode>();
		ParseMode mode = ParseMode.E_MODE_AGENTS;

		if(delta) {		
		
			// Delta rules: a non-negative ver no newer than the stored one skips the section,
			// leaving the parser on its start tag. A negative ver forces a full reload, e.g.
			// stored 5 and ver=-7 clears the table and stores 7.
			int oldver = db.agentsVersion;
			int newver = Integer.parseInt(xpp.getAttributeValue(null, "ver"));
			
			// Returns without reading any child tags, so the caller must skip or leave the
			// section.
			if(oldver >= newver && newver >= 0)
				return new LoadResult(false, ParseMode.E_MODE_AGENTS);

			if(newver < 0) {
				db.agentsVersion = -newver;// отрицательный номер полной версии 
				cr.delete(MTradeContentProvider.AGENTS_URI, null, null);				
				// From here on the load behaves as a full one, so later delete tags are ignored.
				delta = false;
			} else {
				// выбираем только дельта изменения				
				db.agentsVersion = newver; 
			}
		} else {			
			cr.delete(MTradeContentProvider.AGENTS_URI, null, null);
			
			int newver = Integer.parseInt(xpp.getAttributeValue(null, "ver"));
			db.agentsVersion = newver; // сохраним версию
		}
		
		Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0"));
		
		{
			// Every start tag pushes the current mode and every end tag pops it. An end tag met
			// with an empty stack is therefore the section's own closing tag, which ends the loop.
			while(true) {

				eventType = xpp.next();
				
				if (eventType == XmlPullParser.START_TAG) {

					modes.add(mode);					
					
					String n = xpp.getName();		
					
					// Child tags are only recognised directly under the section root. Anything
					// else, including tags nested deeper, switches to E_MODE_UNKNOWN and is
					// ignored until its end tag.
					if(mode == ParseMode.E_MODE_AGENTS && n.equals("AgentToDelete")) {
						mode = ParseMode.E_MODE_AGENT_TO_DELETE;						
						if(delta) {// удаляем элемент по UID -- в полной выгрузке удалять не требуется. Считаем, что в базе данных пусто.
							cr.delete(MTradeContentProvider.AGENTS_URI, "id=?", new String[] { xpp.getAttributeValue(null, "agent_id") });
						}

					} else if (mode == ParseMode.E_MODE_AGENTS && xpp.getName().equals("Agent")){

						mode = ParseMode.E_MODE_AGENT_RECORD;	
						
						cv.clear();
						cv.put("id", xpp.getAttributeValue(null, "agent_id"));
						cv.put("code", xpp.getAttributeValue(null, "code"));
						cv.put("descr", xpp.getAttributeValue(null, "descr"));						
						
						cr.insert(MTradeContentProvider.AGENTS_URI, cv);
					} else {
						mode = ParseMode.E_MODE_UNKNOWN;
					}

								
				} else if(eventType == XmlPullParser.END_TAG) {										
					
					// Only the root's end tag sees E_MODE_AGENTS here, because every child start
					// tag replaces the mode. So this runs once, after all records are written.
					if(mode == ParseMode.E_MODE_AGENTS) {
						// save version
						
						Uri uri = MTradeContentProvider.AGENTS_URI;
						
						// Ensures a row with this fixed id exists after every load, because a full
						// load deletes all rows first.
						Cursor c = cr.query(uri, new String[]{"_id"}, "id=?", new String[]{"     0   "}, null);
						boolean emptyExists = false;
						if(c.moveToFirst()) {
							emptyExists = true;
						}
						c.close();						
						
						if( emptyExists == false) {
							cv.clear();
							cv.put("id", "     0   ");
							cv.put("code", "");
							cv.put("descr", "<1C>");													
							cr.insert(uri, cv);							
						}
						
						cv.clear();
						cv.put("param", "AGENTS");							
						cv.put("ver", db.agentsVersion);
						
						cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
						
					}
					
					if(modes.size() == 0) {
						return new LoadResult(true, ParseMode.E_MODE_AGENTS, context.getString(R.string.message_agents_loaded));
					}
					
					
					mode = modes.get(modes.size() - 1);
					modes.remove(modes.size()-1);

				}

			}
		}
	}

	

	/**
	 * Writes a refund header and replaces all its lines. Returns the row _id used. If refund_id is
	 * 0, the row is looked up by uid.
	 */
	static long saveRefund(ContentResolver cr, MyDatabase.RefundRecord p, long refund_id) {

		ContentValues cv = new ContentValues();

		cv.put("uid", p.uid.toString());
		cv.put("version", p.version);
		cv.put("version_ack", p.version_ack);
		cv.put("versionPDA", p.versionPDA);
		cv.put("versionPDA_ack", p.versionPDA_ack);
		cv.put("id", p.id.toString());
		cv.put("numdoc", p.numdoc);
		cv.put("datedoc", p.datedoc);
		cv.put("client_id", p.client_id.toString());						
		cv.put("agreement_id", p.agreement_id.toString());	
		cv.put("distr_point_id", p.distr_point_id.toString());	// точка доставки
		cv.put("comment", p.comment);
		cv.put("comment_closing", p.comment_closing);	// комментарий к закрытию заказа (закрыт не полностью)	
		cv.put("closed_not_full", p.closed_not_full);
		cv.put("state", p.state.getCode());
		cv.put("curator_id", p.curator_id.toString());
		cv.put("bw", bwToCode(p.bw));
		cv.put("trade_type", tradeTypeCode(p.trade_type));
		
		cv.put("datecoord", p.datecoord);
		cv.put("latitude", p.latitude);
		cv.put("longitude", p.longitude);
		cv.put("datecreation", p.datecreation); // дата-время создания												
		cv.put("gpsstate", p.gpsstate);				
		cv.put("gpsaccuracy", p.gpsaccuracy);				
		cv.put("accept_coord", p.accept_coord);				
		cv.put("dont_need_send", p.dont_need_send);				
		cv.put("stock_id", p.stock_id.toString());
		cv.put("weight_doc", p.weightDoc);
		cv.put("shipping_type", p.shippingType);		


		// Query if exists
		
		if(refund_id == 0) {
			// If several rows share the uid, the one with the latest datedoc wins.
			Cursor c = cr.query(MTradeContentProvider.REFUNDS_CONTENT_URI, new String[] { "_id" }, "uid=?", new String[] { p.uid.toString() }, "datedoc desc" );
			if(c != null) {
				if(c.moveToNext()) {
					refund_id = c.getLong(c.getColumnIndex("_id"));
				}				
				c.close();
			}					
		}
				
		
		Uri uri = MTradeContentProvider.REFUNDS_CONTENT_URI;
				
		int updateResult = cr.update(uri, cv, "_id=?", new String[] { Long.toString(refund_id) });
		
		// Nothing matched the _id, so this is a new row. Refunds in the backup-not-saved state go
		// to the backup table; all others go to the main table.
		if(updateResult<=0) {	// Nothing updated (not found)
			if(p.state == E_REFUND_STATE.E_REFUND_STATE_BACKUP_NOT_SAVED) {
				uri = MTradeContentProvider.REFUNDS_BACKUP_URI;
				uri = cr.insert(uri, cv);
				refund_id = ContentUris.parseId(uri);
			} else {
				uri = MTradeContentProvider.REFUNDS_CONTENT_URI;
				uri = cr.insert(uri, cv);
				refund_id = ContentUris.parseId(uri);
			}
		}
		

		// Lines are always deleted and rebuilt under the final id, so the stored lines match
		// p.lines exactly, even when the list is empty.
		cr.delete(MTradeContentProvider.REFUND_LINES_URI, "refund_id=?", new String[] {Long.toString(refund_id)});
		
		if(p.lines.size()>0) {
			ContentValues cv_lines[] = new ContentValues[p.lines.size()];
			for (MyDatabase.RefundLineRecord pl : p.lines) {
				ContentValues cv2 = new ContentValues();
				cv2.put("refund_id", Long.toString(refund_id));									
				cv2.put("nomenclature_id", pl.nomenclatureId.toString());
				cv2.put("client_id", p.client_id.toString());
				cv2.put("quantity_requested", pl.quantityRequested);
				cv2.put("quantity", pl.quantity);
				cv2.put("k", pl.coefficient);
				cv2.put("ed", pl.ed);
				cv2.put("comment_in_line", pl.commentInLine);
				cv_lines[p.lines.indexOf(pl)] = cv2;
			}
			cr.bulkInsert(MTradeContentProvider.REFUND_LINES_URI, cv_lines);			
		}
		return refund_id;		
	}

	static LoadResult loadAgreements(Context context, MyDatabase db, XmlPullParser xpp, boolean delta) throws IOException, XmlPullParserException {

		ContentResolver cr = context.getContentResolver();
		ContentValues cv = new ContentValues();

		int eventType;

		List<ParseMode> modes = new ArrayList<ParseMode>();
		ParseMode mode = ParseMode.E_MODE_AGREEMENTS;

		// Records are collected in a fixed array and written 300 at a time. For example, 650
		// records give two full bulk inserts of 300 and a final flush of 50.
		final int batchSize = 300; 
		
		ContentValues cvs[] = new ContentValues[batchSize];
		int batchCount = 0;

		if(delta) {		

			int oldver = db.agreementsVersion;
			int newver = Integer.parseInt(xpp.getAttributeValue(null, "ver"));

			if(oldver >= newver && newver >= 0)
				return new LoadResult(false, ParseMode.E_MODE_AGREEMENTS);

			if(newver < 0) {
				db.agreementsVersion = -newver;// отрицательный номер полной версии 
				cr.delete(MTradeContentProvider.AGREEMENTS_CONTENT_URI, null, null);				
				delta = false;
			} else {
				// выбираем только дельта изменения				
				db.agreementsVersion = newver; 
			}
		} else {			
			cr.delete(MTradeContentProvider.AGREEMENTS_CONTENT_URI, null, null);

			int newver = Integer.parseInt(xpp.getAttributeValue(null, "ver"));
			db.agreementsVersion = newver; // сохраним версию
		}

		Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0"));

		{
			while(true) {

				eventType = xpp.next();

				if (eventType == XmlPullParser.START_TAG) {

					modes.add(mode);					

					String n = xpp.getName();		

					if(mode == ParseMode.E_MODE_AGREEMENTS && n.equals("AgreementToDelete")) {
						mode = ParseMode.E_MODE_AGREEMENT_TO_DELETE;						
						if(delta) {// удаляем элемент по UID -- в полной выгрузке удалять не требуется. Считаем, что в базе данных пусто.
							cr.delete(MTradeContentProvider.AGREEMENTS_CONTENT_URI, "id=?", new String[] { xpp.getAttributeValue(null, "agreement_id") });
						}

					} else if (mode == ParseMode.E_MODE_AGREEMENTS && xpp.getName().equals("Agreement")){

						mode = ParseMode.E_MODE_AGREEMENT_RECORD;	

						// each batched record needs its own instance
						cv = new ContentValues();
						cv.clear();
						cv.put("id", xpp.getAttributeValue(null, "agreement_id"));
						cv.put("owner_id", xpp.getAttributeValue(null, "owner_id"));
						cv.put("code", xpp.getAttributeValue(null, "code"));																		
						cv.put("descr", xpp.getAttributeValue(null, "descr"));
						cv.put("price_type_id", xpp.getAttributeValue(null, "price_type_id"));
						cv.put("kredit_days", Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "kredit_days"), "0")));
						cv.put("kredit_sum", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "kredit_sum"), "0.0")));
						cv.put("organization_id", xpp.getAttributeValue(null, "organization_id"));
						cv.put("default_manager_id", xpp.getAttributeValue(null, "main_manager_id"));
						// A missing sale_id falls back to the same fixed id used by the
						// placeholder agent row.
						cv.put("sale_id", StringUtils.orDefault(xpp.getAttributeValue(null, "sale_id"), MyDatabase.MyID.EMPTY)); 						
						cv.put("flags", Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "flags"), "0"))); 						

						// Once the array is full it is written whole and the counter reset. Later
						// entries then overwrite the slots from the start.
						cvs[batchCount++] = cv;

						if(batchCount >= batchSize) {
							cr.bulkInsert(MTradeContentProvider.AGREEMENTS_CONTENT_URI, cvs);
							batchCount = 0;
						}	


					} else {
						mode = ParseMode.E_MODE_UNKNOWN;
					}


				} else if(eventType == XmlPullParser.END_TAG) {										

					if(mode == ParseMode.E_MODE_AGREEMENTS) {
						// flush left
						if(batchCount > 0) {
							// Only the first batchCount slots belong to this batch. The rest still
							// hold records from the previous full batch, which were already
							// inserted, so the array is copied rather than passed as is.
							ContentValues toWrite[] = new ContentValues[batchCount];							
							for(int i=0; i<batchCount; i++) toWrite[i] = cvs[i];															
							cr.bulkInsert(MTradeContentProvider.AGREEMENTS_CONTENT_URI, toWrite);
						}
						// save version	

						cv = new ContentValues();
						cv.clear();
						cv.put("param", "AGREEMENTS");
						cv.put("ver", db.agreementsVersion);

						cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);																			

					}

					if(modes.size() == 0) {
						return new LoadResult(true, ParseMode.E_MODE_AGREEMENTS, context.getString(R.string.message_agreements_loaded));
					}


					mode = modes.get(modes.size() - 1);
					modes.remove(modes.size()-1);

				}

			}
		}
	}
	

	/**
	 * Writes one refund in the line-based text format. The fields are positional, so their order
	 * and the count of "-1" filler lines must match the reader. Each record starts with the "@@@"
	 * marker line.
	 */
	static void writeRefund(BufferedWriter bw, MyDatabase.RefundRecord p, boolean cmd_doc_save, boolean save_quantity_requested) throws IOException {
		AppState appState = AppState.getInstance();

		bw.write("@@@\r\n");	

		bw.write(p.uid.toString());
		bw.write("\r\n");
		bw.write(String.format("%d\r\n", p.version));
		bw.write(String.format("%d\r\n", p.versionPDA));			
		bw.write(String.format("%s\r\n", p.id.toString()));

		bw.write(String.format("%s\r\n", p.numdoc));
		bw.write(String.format("%s\r\n", p.datedoc));
		bw.write(String.format("%s\r\n", p.client_id.toString()));
		bw.write(String.format("%s\r\n", FormatUtils.escapeText(p.comment)));
		bw.write(String.format("%d\r\n", p.state.getCode()));	

		// The status field depends on configuration. separateBw sends only the bw code. With neither
		// flags mode it sends closed_not_full alone. Otherwise both are packed as closed_not_full
		// + code*2, e.g. 1 and code 2 give 5.
		if(appState.config.separateBw) 
				bw.write(String.format("%d\r\n", p.bw.getCode()));
		else if(!appState.config.packedBwFormat &&!appState.config.packedBwFormatExtended) 
			bw.write(String.format("%d\r\n", p.closed_not_full));
		else {
			bw.write(String.format("%d\r\n", p.closed_not_full+p.bw.getCode()*2));

		}

		bw.write(String.format("%s\r\n", p.stock_id.toString()));
		bw.write(String.format("%s\r\n", p.curator_id.toString()));	 
		bw.write(String.format("%s\r\n", p.datecoord));

		bw.write(String.format("%s\r\n", FormatUtils.formatDouble(p.latitude, "%.6f")));
		bw.write(String.format("%s\r\n", FormatUtils.formatDouble(p.longitude, "%.6f")));

		bw.write(String.format("%d\r\n", p.dont_need_send));
		bw.write(String.format("%s\r\n", p.agreement_id.toString()));
		bw.write(String.format("%s\r\n", p.distr_point_id.toString()));
		bw.write("-1\r\n");
		bw.write(String.format("%s\r\n", p.comment_closing));
		// When saving a document command, the current version is sent as the acknowledged one.
		bw.write(String.format("%d\r\n", cmd_doc_save ? p.version : p.version_ack));
		bw.write(String.format("%d\r\n", p.versionPDA_ack));
		// Shipping type followed by a fixed 0 and two empty fields, e.g. "PL:2;0;;".
		bw.write(String.format("PL:%d;%d;%s;%s\r\n", p.shippingType, 0, "", "")); // метод отгрузки
		bw.write("-1\r\n");
		bw.write("-1\r\n");
		bw.write("-1\r\n");

		for (MyDatabase.RefundLineRecord pl : p.lines) {
			bw.write(String.format("%s\r\n", pl.nomenclatureId.toString()));

			// The requested quantity is appended after a semicolon only if it differs and the flag
			// is set, e.g. "3.00;5.00". Otherwise only the quantity is written.
			if(pl.quantityRequested != pl.quantity && save_quantity_requested) {
				bw.write(String.format("%.2f;%.2f\r\n", pl.quantity, pl.quantityRequested));
			} else {
				bw.write(String.format("%.2f\r\n", pl.quantity));
			}

			bw.write(String.format("%.2f\r\n", pl.coefficient));
			bw.write(String.format("%s\r\n", pl.ed));

			bw.write("-1\r\n");
			bw.write("-1\r\n");
			bw.write(String.format("%s\r\n", pl.commentInLine));						
		}		

	}
	
	/**
	 * Same structure and version rules as loadAgents. The skip result here carries a null mode.
	 */
	static LoadResult loadClients(Context context, MyDatabase db, XmlPullParser xpp, boolean delta) throws IOException, XmlPullParserException {

		ContentResolver cr = context.getContentResolver();
		ContentValues cv = new ContentValues();

		int eventType;

		List<ParseMode> modes = new ArrayList<ParseMode>();
		ParseMode mode = ParseMode.E_MODE_CLIENTS;

		final int batchSize = 300; 
		
		ContentValues cvs[] = new ContentValues[batchSize];
		int batchCount = 0;


		if(delta) {		

			int oldver = db.clientsVersion;
			int newver = Integer.parseInt(xpp.getAttributeValue(null, "ver"));

			if(oldver >= newver && newver >= 0)
				return new LoadResult(false);

			if(newver < 0) {
				db.clientsVersion = -newver;// отрицательный номер полной версии 
				cr.delete(MTradeContentProvider.CLIENTS_CONTENT_URI, null, null);				
				delta = false;
			} else {
				// выбираем только дельта изменения				
				db.clientsVersion = newver; 
			}
		} else {			
			cr.delete(MTradeContentProvider.CLIENTS_CONTENT_URI, null, null);
			
			int newver = Integer.parseInt(xpp.getAttributeValue(null, "ver"));
			db.clientsVersion = newver; // сохраним версию
		}

		Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0"));

		{			
			while(true) {

				eventType = xpp.next();

				if (eventType == XmlPullParser.START_TAG) {

					modes.add(mode);					

					String n = xpp.getName();		

					if(mode == ParseMode.E_MODE_CLIENTS && n.equals("ClientToDelete")) {
						mode = ParseMode.E_MODE_CLIENT_TO_DELETE;						
						if(delta) {// удаляем элемент по UID -- в полной выгрузке удалять не требуется. Считаем, что в базе данных пусто.
							String delete_id = xpp.getAttributeValue(null, "client_id");

							cr.delete(MTradeContentProvider.CLIENTS_CONTENT_URI, "id=?", new String[] { delete_id });
						}						

					} else if (mode == ParseMode.E_MODE_CLIENTS && xpp.getName().equals("Client")){
						
						mode = ParseMode.E_MODE_CLIENT_RECORD;	
												
						// each batched record needs its own instance
						cv = new ContentValues();
						cv.clear();
						cv.put("id", xpp.getAttributeValue(null, "client_id"));
						cv.put("code", xpp.getAttributeValue(null, "code"));
						// isFolder is required, since parseInt throws when it is missing.
						cv.put("isFolder", Integer.parseInt(xpp.getAttributeValue(null, "isFolder")));
						String parent_id = xpp.getAttributeValue(null, "parent_id");
						// An empty parent id is stored as the fixed id, not as the empty value
						// received.
						cv.put("parent_id", new MyDatabase.MyID(parent_id).isEmpty() ? "     0   " : parent_id);
						cv.put("descr", xpp.getAttributeValue(null, "descr"));
						
						// descr is required here, since toLowerCase on a missing attribute throws.
						// The lowercase copy uses the device locale.
						cv.put("descr_lower", xpp.getAttributeValue(null, "descr").toLowerCase(Locale.getDefault()));
						cv.put("descrFull", xpp.getAttributeValue(null, "descrFull"));
						cv.put("address", xpp.getAttributeValue(null, "legal_address"));
						cv.put("address2", xpp.getAttributeValue(null, "fact_address"));
						cv.put("comment", xpp.getAttributeValue(null, "comment"));

						cv.put("curator_id", xpp.getAttributeValue(null, "curator_id"));
						
						cv.put("priceType", xpp.getAttributeValue(null, "priceType"));
						
						cv.put("blocked", Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "blocked"), "0")));
						
						cv.put("flags", Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "flags"), "0")));
						
						cv.put("email_for_cheques", xpp.getAttributeValue(null, "email_for_cheques"));

						batchCount++;

						cvs[batchCount - 1] = cv;

						// The full array is written and the slots are reused. The final partial
						// batch is flushed at the root end tag.
						if(batchCount >= batchSize) {
							cr.bulkInsert(MTradeContentProvider.CLIENTS_CONTENT_URI, cvs);
							batchCount = 0;
						}


					} else {
						mode = ParseMode.E_MODE_UNKNOWN;
					}


				} else if(eventType == XmlPullParser.END_TAG) {										

					// Runs only at the section's own end tag, after all Client records, so the
					// leftover batch and the version are written once.
					if(mode == ParseMode.E_MODE_CLIENTS) {
						// flush left
						if(batchCount > 0) {
							ContentValues toWrite[] = new ContentValues[batchCount];							
							for(int i=0; i<batchCount; i++) toWrite[i] = cvs[i];															
							cr.bulkInsert(MTradeContentProvider.CLIENTS_CONTENT_URI, toWrite);
						}
						
						// save version						

						cv = new ContentValues();
						cv.clear();
						cv.put("param", "CLIENTS");
						cv.put("ver", db.clientsVersion);
						cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);						

					}

					if(modes.size() == 0) {
						return new LoadResult(true, ParseMode.E_MODE_CLIENTS, context.getString(R.string.message_clients_loaded));
					}

					mode = modes.get(modes.size() - 1);
					modes.remove(modes.size()-1);

				}

			}
		}
	}

	/**
	 * XML form of writeRefund with the same fields and the same status, version_ack and
	 * quantity_requested rules. Here the fields are named attributes, so their order does not
	 * carry meaning.
	 */
	static void serializeRefund(XmlSerializer xs2, MyDatabase.RefundRecord p, boolean cmd_doc_save, boolean save_quantity_requested) throws IOException {
		AppState appState = AppState.getInstance();

		xs2.startTag(null, "RefundPDA");
		xs2.attribute(null, "uid", p.uid.toString());
		xs2.attribute(null, "_version", String.format("%d", p.version));
		xs2.attribute(null, "versionPDA", String.format("%d", p.versionPDA));
		xs2.attribute(null, "id", p.id.toString());

		xs2.attribute(null, "numdoc", p.numdoc);
		xs2.attribute(null, "datedoc", p.datedoc);
		xs2.attribute(null, "client_id", p.client_id.toString());		
		xs2.attribute(null, "comment", FormatUtils.escapeText(p.comment));
		xs2.attribute(null, "state", String.format("%d", p.state.getCode()));
		// Only one of "bw" or "flags" is emitted, depending on configuration. The packed flags
		// value is closed_not_full + bw code*2.
		if(appState.config.separateBw) 
			xs2.attribute(null, "bw", String.format("%d", p.bw.getCode()));
		else if(!appState.config.packedBwFormat && !appState.config.packedBwFormatExtended) 
			xs2.attribute(null, "flags", String.format("%d", p.closed_not_full));
		else {
			xs2.attribute(null, "flags", String.format("%d", p.closed_not_full+p.bw.getCode()*2));

		}

		xs2.attribute(null, "stock_id", p.stock_id.toString());
		xs2.attribute(null, "curator_id", p.curator_id.toString());
		xs2.attribute(null, "datecoord", p.datecoord);			

		xs2.attribute(null, "latitude", FormatUtils.formatDouble(p.latitude, "%.6f"));
		xs2.attribute(null, "longitude", FormatUtils.formatDouble(p.longitude, "%.6f"));
		xs2.attribute(null, "dont_need_send", String.format("%d", p.dont_need_send));
		xs2.attribute(null, "agreement_id", p.agreement_id.toString());
		xs2.attribute(null, "distr_point_id", p.distr_point_id.toString());	
		xs2.attribute(null, "comment_closing", p.comment_closing);	
		xs2.attribute(null, "version_ack", String.format("%d", cmd_doc_save ? p.version : p.version_ack));
		xs2.attribute(null, "versionPDA_ack", String.format("%d", p.versionPDA_ack));
		xs2.attribute(null, "shipping_type", String.format("%d", p.shippingType));

		for (MyDatabase.RefundLineRecord pl : p.lines) {
			xs2.startTag(null, "Line");

			xs2.attribute(null, "nomenclature_id", pl.nomenclatureId.toString());
			xs2.attribute(null, "quantity", FormatUtils.formatDouble(pl.quantity, "%.2f"));
			
			// The attribute is omitted entirely when the requested quantity equals the shipped one
			// or the flag is off.
			if(pl.quantityRequested != pl.quantity && save_quantity_requested) {
				xs2.attribute(null, "quantity_requested", FormatUtils.formatDouble(pl.quantityRequested, "%.2f"));
			}
			
			xs2.attribute(null, "k", FormatUtils.formatDouble(pl.coefficient, "%.2f"));

			xs2.attribute(null, "ed", pl.ed);
			
			xs2.attribute(null, "comment_in_line", pl.commentInLine);

			xs2.endTag(null, "Line");
		}
		xs2.endTag(null, "RefundPDA");			
	}

    static LoadResult parseCurators(Context context, MyDatabase db, XmlPullParser parser, boolean partial)
            throws IOException, XmlPullParserException {
        ContentResolver resolver = context.getContentResolver();

        List<ParseMode> prevModes = new ArrayList<>();
        DataExchange.ParseMode mode = DataExchange.ParseMode.E_MODE_CURATORS;
        ContentValues cv;

        // Per-record deletions are applied only while this stays true, so a full reload
        // (non-partial, or a negative "ver") never runs them.
        boolean partialReset = partial;
        if (partial) {
            // In partial mode the version decides the action. With a stored version of 5, "ver" 5
            // or 3 is skipped, 7 is applied on top of the current rows, and -7 wipes the table,
            // stores 7 and reloads fully.
            int ver = Integer.parseInt(parser.getAttributeValue(null, "ver"));
            if (db.curatorsVersion >= ver && ver >= 0) {
                return new LoadResult(false);
            }

            // a negative version requests a full reload
            if (ver < 0) {
                partialReset = false;
                db.curatorsVersion = -ver;
                resolver.delete(MTradeContentProvider.CURATORS_CONTENT_URI, null, null);
            } else {
                db.curatorsVersion = ver;
            }
        } else {
            resolver.delete(MTradeContentProvider.CURATORS_CONTENT_URI, null, null);
            db.curatorsVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
        }

        Integer.parseInt(StringUtils.orDefault(parser.getAttributeValue(null, "system_ver"), "0"));

        // The loop leaves only by return or by a parser exception. Event 2 is
        // XmlPullParser.START_TAG and 3 is END_TAG; other events are ignored.
        while (true) {
            while (true) {
                int eventType = parser.next();
                if (eventType == 2) {
                    // Every start tag pushes the mode it was read in, and every end tag pops it.
                    // An end tag seen with an empty stack closes the element the parser was on at
                    // entry.
                    prevModes.add(mode);
                    String tagName = parser.getName();
                    if (mode == DataExchange.ParseMode.E_MODE_CURATORS && tagName.equals("CuratorToDelete")) {
                        mode = DataExchange.ParseMode.E_MODE_CURATOR_TO_DELETE;
                        if (partialReset) {
                            resolver.delete(MTradeContentProvider.CURATORS_CONTENT_URI, "id=?",
                                    new String[]{parser.getAttributeValue(null, "curator_id")});
                        }
                    } else {
                        if (mode == DataExchange.ParseMode.E_MODE_CURATORS && tagName.equals("Curator")) {
                            mode = DataExchange.ParseMode.E_MODE_CURATOR_RECORD;
                            cv = new ContentValues();
                            cv.clear();
                            cv.put("id", parser.getAttributeValue(null, "curator_id"));
                            cv.put("isFolder", Integer.parseInt(parser.getAttributeValue(null, "isFolder")));
                            String parentId = parser.getAttributeValue(null, "parent_id");
                            if (new MyDatabase.MyID(parentId).isEmpty()) {
                                // An empty parent is stored as this fixed padded value instead of
                                // the raw attribute, so all top-level curators share one
                                // parent_id.
                                parentId = "     0   ";
                            }

                            cv.put("parent_id", parentId);
                            cv.put("code", parser.getAttributeValue(null, "code"));
                            cv.put("descr", parser.getAttributeValue(null, "descr"));
                            resolver.insert(MTradeContentProvider.CURATORS_CONTENT_URI, cv);
                        } else {
                            mode = DataExchange.ParseMode.E_MODE_UNKNOWN;
                        }
                    }
                } else if (eventType == 3) {
                    // Only the closing tag of the root element is read in this mode. The VERSIONS
                    // row is therefore written only after every child record has been handled.
                    if (mode == DataExchange.ParseMode.E_MODE_CURATORS) {
                        cv = new ContentValues();
                        cv.clear();
                        cv.put("param", "CURATORS");
                        cv.put("ver", db.curatorsVersion);
                        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
                    }

                    if (prevModes.size() == 0) {
                        return new LoadResult(true, DataExchange.ParseMode.E_MODE_CURATORS, context.getString(R.string.message_curators_loaded));
                    }

                    // Restores the mode of the enclosing element. Children of an unknown tag stay
                    // unknown, because the record checks require the root mode.
                    mode = prevModes.get(prevModes.size() - 1);
                    prevModes.remove(prevModes.size() - 1);
                }
            }
        }
    }

    /**
     * Writes the distrib block as CRLF-separated lines. The markers for the empty distribs come
     * first, then every distrib selected below. The uid of each distrib written is appended to the
     * caller's list, which is not cleared here.
     */
    static boolean writeDistribsPda(BufferedWriter writer, ContentResolver resolver, MyDatabase db, ArrayList<UUID> uids) throws IOException {
        // This starts true and turns false once a distrib record is written. The inverted return
        // therefore reports whether at least one was written.
        boolean noneWritten = true;

        // Empty-distrib markers are always written but do not affect the return value.
        for (Map.Entry<UUID, Integer> entry : db.distribsVersions.entrySet()) {
            writer.write("##EMPTYDISTRIBSPDA##\r\n");
            writeRecordHeader(writer, entry.getKey(), entry.getValue().intValue());
        }

        // A distrib is selected when either version pair differs from its acknowledged value, or
        // when its state is the cancel request.
        String selection = "(versionPDA_ack<>versionPDA or version<>version_ack) or state="
                + E_DISTRIBS_STATE.E_DISTRIBS_STATE_QUERY_CANCEL.getCode();

        Cursor c = resolver.query(
                MTradeContentProvider.DISTRIBS_CONTENT_URI,
                new String[]{"_id"},
                selection,
                null,
                null
        );

        if (c != null) {
            int idColumnIndex = c.getColumnIndex("_id");

            while (c.moveToNext()) {
                MyDatabase.DistribsRecord distrib = new MyDatabase.DistribsRecord();
                // Rows that loadDistribsRecord rejects are skipped. They are neither written nor added
                // to uids.
                if (loadDistribsRecord(resolver, distrib, c.getLong(idColumnIndex))) {
                    noneWritten = false;
                    writer.write("##DISTRIBSPDA##\r\n");
                    // Each record carries the marker line, a literal 0, then the format version
                    // from the settings, ahead of the distrib body.
                    writer.write(String.format("%d\r\n", 0));
                    writer.write(String.format("%d\r\n", AppState.getInstance().config.formatVersion));
                    writeDistribs(writer, distrib, true);
                    uids.add(distrib.uid);
                }
            }

            c.close();
        }

        return !noneWritten;
    }

    static LoadResult parseDebts(Context context, MyDatabase db, XmlPullParser parser, boolean partial)
            throws IOException, XmlPullParserException {
        ContentResolver resolver = context.getContentResolver();

        List<ParseMode> prevModes = new ArrayList<>();
        ParseMode mode = DataExchange.ParseMode.E_MODE_DEBTS;
        boolean partialReset = partial;

        ContentValues[] cvs;
        ContentValues cv;
        int i;

        // The version rules match parseCurators: skip if not newer, a negative "ver" forces a wipe
        // and full reload, and a non-partial load always wipes first.
        if (partial) {
            int ver = Integer.parseInt(parser.getAttributeValue(null, "ver"));
            if (db.saldoVersion >= ver && ver >= 0) {
                return new LoadResult(false);
            }

            if (ver < 0) {
                partialReset = false;
                db.saldoVersion = -ver;
                resolver.delete(MTradeContentProvider.SALDO_CONTENT_URI, null, null);
            } else {
                db.saldoVersion = ver;
            }
        } else {
            resolver.delete(MTradeContentProvider.SALDO_CONTENT_URI, null, null);
            db.saldoVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
        }

        Integer.parseInt(StringUtils.orDefault(parser.getAttributeValue(null, "system_ver"), "0"));
        // Records are buffered and inserted 1000 at a time. For 2500 records that means two bulk
        // inserts of 1000 while parsing, then 500 when the root closes.
        cvs = new ContentValues[1000];
        i = 0;

        while(true) {
            while(true) {
                int eventType = parser.next();
                if (eventType == 2) {
                    prevModes.add(mode);
                    String tagName = parser.getName();
                    if (mode == DataExchange.ParseMode.E_MODE_DEBTS && tagName.equals("DebtToDelete")) {
                        mode = DataExchange.ParseMode.E_MODE_DEBT_TO_DELETE;
                        if (partialReset) {
                            resolver.delete(MTradeContentProvider.SALDO_CONTENT_URI, "client_id=?", new String[]{parser.getAttributeValue(null, "client_id")});
                        }
                    } else if (mode == DataExchange.ParseMode.E_MODE_DEBTS && tagName.equals("DebtsRecord")) {
                        mode = DataExchange.ParseMode.E_MODE_DEBT_RECORD;
                        cv = new ContentValues();
                        cv.clear();
                        cv.put("client_id", parser.getAttributeValue((String)null, "client_id"));
                        cv.put("saldo", Double.parseDouble(StringUtils.orDefault(parser.getAttributeValue((String)null, "saldo"), "0.0")));
                        cv.put("saldo_past", Double.parseDouble(StringUtils.orDefault(parser.getAttributeValue((String)null, "saldo_past"), "0.0")));
                        cv.put("saldo_past30", Double.parseDouble(StringUtils.orDefault(parser.getAttributeValue((String)null, "saldo_past30"), "0.0")));
                        cvs[i] = cv;
                        ++i;
                        // After a flush the index restarts at 0 and later records overwrite the
                        // old slots. The array itself is reused, not reallocated.
                        if (i >= 1000) {
                            resolver.bulkInsert(MTradeContentProvider.SALDO_CONTENT_URI, cvs);
                            i = 0;
                        }
                    } else {
                        mode = DataExchange.ParseMode.E_MODE_UNKNOWN;
                    }
                } else if (eventType == 3) {
                    if (mode == DataExchange.ParseMode.E_MODE_DEBTS) {
                        if (i > 0) {
                            // Only the first i slots belong to the current batch; the slots past i
                            // still hold rows from an earlier batch. Passing the whole array would
                            // insert those rows again or pass null entries.
                            ContentValues[] cvsPart = new ContentValues[i];

                            for(int k = 0; k < i; ++k) {
                                cvsPart[k] = cvs[k];
                            }

                            resolver.bulkInsert(MTradeContentProvider.SALDO_CONTENT_URI, cvsPart);
                        }

                        // The SALDO version row is inserted only after the last batch, when the
                        // root element closes.
                        cv = new ContentValues();
                        cv.clear();
                        cv.put("param", "SALDO");
                        cv.put("ver", db.saldoVersion);
                        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
                    }

                    if (prevModes.size() == 0) {
                        return new LoadResult(true, DataExchange.ParseMode.E_MODE_DEBTS, context.getString(R.string.message_debts_loaded));
                    }

                    mode = prevModes.get(prevModes.size() - 1);
                    prevModes.remove(prevModes.size() - 1);
                }
            }
        }
    }

    /**
     * This is the XML counterpart of writeDistribsPda. It returns true only when at least one
     * distrib record was written, and empty-distrib entries alone return false.
     */
    static boolean writeDistribsXml(OutputStream stream, ContentResolver resolver, MyDatabase db, ArrayList<UUID> uids) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(stream, "UTF-8");
        // The document is declared standalone. Indentation is requested through the XmlPull
        // indent-output feature.
        serializer.startDocument((String)null, Boolean.valueOf(true));
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.startTag((String)null, "Distribs");

        for (Map.Entry<UUID, Integer> entry : db.distribsVersions.entrySet()) {
            writeEmptyDistribXml(serializer, entry.getKey(), entry.getValue().intValue());
        }

        // This turns false on the first distrib written, so the return value is true exactly when
        // some record was output.
        boolean noneWritten = true;

        String selection = "(versionPDA_ack<>versionPDA or version<>version_ack) or state="
                + E_DISTRIBS_STATE.E_DISTRIBS_STATE_QUERY_CANCEL.getCode();
        Cursor c = resolver.query(
                MTradeContentProvider.DISTRIBS_CONTENT_URI,
                new String[]{"_id"},
                selection,
                null,
                null
        );
        if (c != null) {
            int iColId = c.getColumnIndex("_id");

            while(c.moveToNext()) {
                MyDatabase.DistribsRecord distrib = new MyDatabase.DistribsRecord();
                if (loadDistribsRecord(resolver, distrib, c.getLong(iColId))) {
                    noneWritten = false;
                    writeDistribXml(serializer, distrib, true);
                    uids.add(distrib.uid);
                }
            }

            c.close();
        }

        serializer.endTag((String)null, "Distribs");
        serializer.endDocument();
        serializer.flush();

        return !noneWritten;
    }

    static LoadResult parseDebtsExt(Context context, MyDatabase db, XmlPullParser parser, boolean partial)
            throws RemoteException, OperationApplicationException, IOException, XmlPullParserException {
        ContentResolver resolver = context.getContentResolver();
        List<ParseMode> prevModes = new ArrayList<>();
        ParseMode mode = ParseMode.E_MODE_DEBTS_EXT;
        boolean partialReset = partial;
        int ver;

        if (partial) {
           ver = Integer.parseInt(parser.getAttributeValue(null, "ver"));
            if (db.saldoExtendedVersion >= ver && ver >= 0) {
                return new LoadResult(false);
            }

            if (ver < 0) {
                db.saldoExtendedVersion = -ver;
                partialReset = false;
                resolver.delete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, null, null);
            } else {
                db.saldoExtendedVersion = ver;
            }
        } else {
            resolver.delete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, null, null);
            db.saldoExtendedVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
        }

        Integer.parseInt(StringUtils.orDefault(parser.getAttributeValue(null, "system_ver"), "0"));
        // Inserts here are batched by 300. 700 records give two bulk inserts of 300 while parsing
        // and a final 100 at the root end tag.
        ContentValues[] cvs = new ContentValues[300];
        int i = 0;

        int opCount = 0;
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();

        while(true) {
            while(true) {
                while(true) {
                    int eventType = parser.next();

                    ContentValues cv;
                    if (eventType == 2) {
                        prevModes.add(mode);
                        String tagName = parser.getName();
                        if (mode == DataExchange.ParseMode.E_MODE_DEBTS_EXT && tagName.equals("DebtExtToDelete")) {
                            mode = ParseMode.E_MODE_DEBT_EXT_TO_DELETE;
                            if (partialReset) {
                                resolver.delete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, "client_id=?", new String[]{parser.getAttributeValue(null, "client_id")});
                                // Besides the immediate delete by client_id, a finer delete
                                // matching client, agreement, document and manager is queued as a
                                // ContentProviderOperation.
                                operations.add(ContentProviderOperation.newDelete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI).withSelection("client_id=? and agreement_id=? and document_id=? and manager_id=?", new String[]{parser.getAttributeValue(null, "client_id"), parser.getAttributeValue(null, "agreement_id"), parser.getAttributeValue(null, "document_id"), parser.getAttributeValue(null, "manager_id")}).build());
                                ++opCount;
                                // Queued operations are applied in groups of 300. The authority
                                // string must match the one the content provider is registered
                                // under.
                                if (opCount >= 300) {
                                    resolver.applyBatch("ru.albeno.providers.mtrade", operations);
                                    opCount = 0;
                                    operations.clear();
                                }
                            }
                        } else if (mode == DataExchange.ParseMode.E_MODE_DEBTS_EXT && tagName.equals("DebtsExtRecord")) {
                            mode = ParseMode.E_MODE_DEBT_EXT_RECORD;
                            cv = new ContentValues();
                            cv.clear();
                            cv.put("client_id", parser.getAttributeValue((String)null, "client_id"));
                            cv.put("agreement30_id", parser.getAttributeValue((String)null, "agreement30_id"));
                            cv.put("agreement_id", parser.getAttributeValue((String)null, "agreement_id"));
                            cv.put("document_id", parser.getAttributeValue((String)null, "document_id"));
                            cv.put("manager_id", parser.getAttributeValue((String)null, "manager_id"));
                            cv.put("document_descr", parser.getAttributeValue((String)null, "document_descr"));
                            cv.put("document_datetime", parser.getAttributeValue((String)null, "document_datetime"));
                            cv.put("manager_descr", parser.getAttributeValue((String)null, "manager_descr"));
                            cv.put("agreement_descr", parser.getAttributeValue((String)null, "agreement_descr"));
                            cv.put("organization_descr", parser.getAttributeValue((String)null, "agreement_org_descr"));
                            cv.put("saldo", Double.parseDouble(StringUtils.orDefault(parser.getAttributeValue((String)null, "saldo"), "0.0")));
                            cv.put("saldo_past", Double.parseDouble(StringUtils.orDefault(parser.getAttributeValue((String)null, "saldo_past"), "0.0")));
                            cvs[i] = cv;
                            ++i;
                            if (i >= 300) {
                                if (opCount > 0) {
                                    resolver.applyBatch("ru.albeno.providers.mtrade", operations);
                                    opCount = 0;
                                    operations.clear();
                                }
                                resolver.bulkInsert(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, cvs);
                                i = 0;
                            }
                        } else {
                            mode = ParseMode.E_MODE_UNKNOWN;
                        }
                    } else if (eventType == 3) {
                        if (mode == DataExchange.ParseMode.E_MODE_DEBTS_EXT) {
                            // Pending queued deletes are applied before the last inserts, so a
                            // record sent again after its delete stays.
                            if (opCount > 0) {
                                resolver.applyBatch("ru.albeno.providers.mtrade", operations);
                            }
                            if (i > 0) {
                                ContentValues[] cvsPart = new ContentValues[i];

                                for(int k = 0; k < i; ++k) {
                                    cvsPart[k] = cvs[k];
                                }

                                resolver.bulkInsert(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, cvsPart);
                            }


                            cv = new ContentValues();
                            cv.clear();
                            cv.put("param", "SALDO_EXT");
                            cv.put("ver", db.saldoExtendedVersion);
                            resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
                        }

                        if (prevModes.size() == 0) {
                            return new LoadResult(true, DataExchange.ParseMode.E_MODE_DEBTS_EXT, context.getString(R.string.message_debts_by_docs_loaded));
                        }

                        mode = prevModes.get(prevModes.size() - 1);
                        prevModes.remove(prevModes.size() - 1);
                    }
                }
            }
        }
    }

    /**
     * Deletes the single order line identified by the order's row id and its line number.
     */
    static void deleteOrderLine(ContentResolver resolver, long order_id, int lineno) {
        resolver.delete(MTradeContentProvider.ORDERS_LINES_CONTENT_URI, "order_id=? and lineno=?", new String[]{Long.toString(order_id), Integer.toString(lineno)});
    }

    static LoadResult parseDistrPoints(Context context, MyDatabase db, XmlPullParser parser, boolean partial)
            throws IOException, XmlPullParserException {
        ContentResolver resolver = context.getContentResolver();

        List<ParseMode> prevModes = new ArrayList<>();
        ParseMode mode = ParseMode.E_MODE_DISTR_POINTS;
        boolean partialReset = partial;

        ContentValues[] cvs;
        ContentValues cv;
        int i;

        // The buffer holds 300 rows; the flush and the tail copy work as in parseDebts.
        cvs = new ContentValues[300];

        // The version rules match parseCurators: skip if not newer, a negative "ver" forces a wipe
        // and full reload, and a non-partial load always wipes first.
        if (partial) {
            int ver = Integer.parseInt(parser.getAttributeValue(null, "ver"));
            if (db.distrPointsVersion >= ver && ver >= 0) {
                return new LoadResult(false);
            }

            if (ver < 0) {
                partialReset = false;
                db.distrPointsVersion = -ver;
                resolver.delete(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, null, null);
            } else {
                db.distrPointsVersion = ver;
            }
        } else {
            resolver.delete(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, null, null);
            db.distrPointsVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
        }

        Integer.parseInt(StringUtils.orDefault(parser.getAttributeValue(null, "system_ver"), "0"));
        i = 0;

        while(true) {
            while(true) {
                int eventType = parser.next();
                if (eventType == 2) {
                    prevModes.add(mode);
                    String tagName = parser.getName();
                    if (mode == DataExchange.ParseMode.E_MODE_DISTR_POINTS && tagName.equals("DistrPointToDelete")) {
                        mode = ParseMode.E_MODE_DISTR_POINT_TO_DELETE;
                        if (partialReset) {
                            resolver.delete(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, "id=?", new String[]{parser.getAttributeValue(null, "distr_point_id")});
                        }
                    } else if (mode == DataExchange.ParseMode.E_MODE_DISTR_POINTS && tagName.equals("DistrPointRecord")) {
                        mode = ParseMode.E_MODE_DISTR_POINT_RECORD;
                        cv = new ContentValues();
                        cv.clear();
                        cv.put("id", parser.getAttributeValue((String)null, "distr_point_id"));
                        cv.put("owner_id", parser.getAttributeValue((String)null, "owner_id"));
                        cv.put("code", parser.getAttributeValue((String)null, "code"));
                        cv.put("code", parser.getAttributeValue((String)null, "code"));
                        cv.put("descr", parser.getAttributeValue((String)null, "descr"));
                        cv.put("address", parser.getAttributeValue((String)null, "address"));
                        cv.put("phones", parser.getAttributeValue((String)null, "phones"));
                        cv.put("contacts", parser.getAttributeValue((String)null, "contacts"));
                        cv.put("price_type_id", parser.getAttributeValue((String)null, "price_type_id"));
                        cvs[i] = cv;
                        ++i;
                        if (i >= 300) {
                            resolver.bulkInsert(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, cvs);
                            i = 0;
                        }
                    } else {
                        mode = ParseMode.E_MODE_UNKNOWN;
                    }
                } else if (eventType == 3) {
                    if (mode == DataExchange.ParseMode.E_MODE_DISTR_POINTS) {
                        // Copies the partial last batch into an array of exact length, so no rows
                        // from earlier batches are inserted again.
                        if (i > 0) {
                            ContentValues[] cvsPart = new ContentValues[i];

                            for(int k = 0; k < i; ++k) {
                                cvsPart[k] = cvs[k];
                            }

                            resolver.bulkInsert(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, cvsPart);
                        }

                        cv = new ContentValues();
                        cv.clear();
                        cv.put("param", "D_POINTS");
                        cv.put("ver", db.distrPointsVersion);
                        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
                    }

                    if (prevModes.size() == 0) {
                        return new LoadResult(true, DataExchange.ParseMode.E_MODE_DISTR_POINTS, context.getString(R.string.message_distr_points_loaded));
                    }

                    mode = prevModes.get(prevModes.size() - 1);
                    prevModes.remove(prevModes.size() - 1);
                }
            }
        }
    }

    static boolean writeGpsXml(OutputStream stream, ContentResolver resolver, MyDatabase db, int deviceStatus) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(stream, "UTF-8");
        serializer.startDocument(null, true);
        serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.startTag(null, "GPS");

        // GPS rows still at version 0 are stamped with deviceStatus before the query. The update
        // must come first so the stamp appears in the exported _version.
        ContentValues cv = new ContentValues();
        cv.put("version", String.valueOf(deviceStatus));
        resolver.update(MTradeContentProvider.GPS_COORDS_CONTENT_URI, cv, "version=0", null);
        // All GPS rows are read, not only the ones just stamped, so rows exported earlier are sent
        // again with their stored version.
        Cursor c = resolver.query(MTradeContentProvider.GPS_COORDS_CONTENT_URI, new String[]{"datecoord", "latitude", "longitude", "gpsstate", "gpsaccuracy", "version"}, null, null, null);
        int idxDatecoord = c.getColumnIndex("datecoord");
        int idxLatitude = c.getColumnIndex("latitude");
        int idxLongitude = c.getColumnIndex("longitude");
        int idxState = c.getColumnIndex("gpsstate");
        int idxAccuracy = c.getColumnIndex("gpsaccuracy");
        int idxVersion = c.getColumnIndex("version");

        while(c.moveToNext()) {
            serializer.startTag(null, "Entry");
            serializer.attribute(null, "datecoord", c.getString(idxDatecoord));
            // Coordinates are written with 6 decimals and accuracy with 3, so a latitude of 55.7
            // becomes "55.700000".
            serializer.attribute(null, "latitude", FormatUtils.formatDouble(c.getFloat(idxLatitude), "%.6f"));
            serializer.attribute(null, "longitude", FormatUtils.formatDouble(c.getFloat(idxLongitude), "%.6f"));
            serializer.attribute(null, "_version", String.format("%d", c.getInt(idxVersion)));
            serializer.attribute(null, "gpsstate", String.format("%d", c.getInt(idxState)));
            serializer.attribute(null, "accuracy", FormatUtils.formatDouble(c.getFloat(idxAccuracy), "%.3f"));
            serializer.endTag(null, "Entry");
        }

        c.close();
        serializer.endTag(null, "GPS");
        serializer.endDocument();
        serializer.flush();
        return true;
    }

    /**
     * This is the line-based counterpart of writeGpsXml, with the same stamping of version-0 rows
     * first.
     */
    static boolean writeGpsPda(BufferedWriter writer, ContentResolver resolver, MyDatabase db, int deviceStatus) throws IOException {
        ContentValues cv = new ContentValues();
        cv.put("version", String.valueOf(deviceStatus));
        resolver.update(MTradeContentProvider.GPS_COORDS_CONTENT_URI, cv, "version=0", null);
        Cursor c = resolver.query(MTradeContentProvider.GPS_COORDS_CONTENT_URI, new String[]{"datecoord", "latitude", "longitude", "gpsstate", "gpsaccuracy", "version"}, null, null, null);
        int idxDatecoord = c.getColumnIndex("datecoord");
        int idxLatitude = c.getColumnIndex("latitude");
        int idxLongitude = c.getColumnIndex("longitude");
        int idxState = c.getColumnIndex("gpsstate");
        int idxAccuracy = c.getColumnIndex("gpsaccuracy");
        int idxVersion = c.getColumnIndex("version");

        // Each point takes exactly 8 CRLF lines in this order: date, latitude, longitude, version,
        // state, accuracy, then two fixed -1 lines. Readers count on this fixed layout.
        while(c.moveToNext()) {
            writer.write(String.format("%s\r\n", c.getString(idxDatecoord)));
            writer.write(String.format("%s\r\n", FormatUtils.formatDouble(c.getFloat(idxLatitude), "%.6f")));
            writer.write(String.format("%s\r\n", FormatUtils.formatDouble(c.getFloat(idxLongitude), "%.6f")));
            writer.write(String.format("%d\r\n", c.getInt(idxVersion)));
            writer.write(String.format("%d\r\n", c.getInt(idxState)));
            writer.write(String.format("%s\r\n", FormatUtils.formatDouble(c.getFloat(idxAccuracy), "%.3f")));
            writer.write("-1\r\n");
            writer.write("-1\r\n");
        }

        c.close();
        return true;
    }

    /**
     * Removes every line of the given order; the order row itself is not touched.
     */
    static void    deleteOrderLines(ContentResolver CR,long order_id){
        CR.delete(MTradeContentProvider.ORDERS_LINES_CONTENT_URI,"order_id=?",new String[] {Long.toString(order_id)});
    }

    /**
     * Loads distribution contracts from the parser, which must sit on the root start tag whose
     * attributes carry "ver". With update false, or a negative ver, the table is cleared and fully
     * reloaded; otherwise only the listed deletions and records are applied.
     */
    static LoadResult parseDistribsContracts(Context context,MyDatabase DB, XmlPullParser parser, boolean update) throws IOException, XmlPullParserException {
        int j = 0;
        ContentResolver CR = context.getContentResolver();
        List<ParseMode > parseModeStack = new ArrayList<>();
        ParseMode mode = ParseMode.E_MODE_DISTRIBS_CONTRACTS;
        ContentValues values;
        ContentValues[] bulk_insert_values;

        // records are inserted in batches of 300
        bulk_insert_values = new ContentValues[300];
        if( update ) {

            // Integer.parseInt throws NumberFormatException when "ver" is missing or not a number,
            // so the root must carry it.
            int ver = Integer.parseInt(parser.getAttributeValue(null, "ver"));
            // An incremental update is skipped unless it is newer. Example: stored 5 and ver 5
            // returns false, while ver 6 is applied.
            if( DB.distribsContractsVersion >= ver && ver>=0)
                return new LoadResult(false);

            // A negative ver forces a full reload. Example: ver -7 clears the table, stores 7 and
            // switches to non-update mode, so later delete tags are ignored.
            if( ver < 0 ) {
                DB.distribsContractsVersion = -ver;
                update = false;
                CR.delete(MTradeContentProvider.DISTRIBS_CONTRACTS_CONTENT_URI, null, null);
            }
            else {
                // An incremental update records its version, which goes into the versions table at the end.
                DB.distribsContractsVersion = ver;
            }
        }
        else{
            CR.delete(MTradeContentProvider.DISTRIBS_CONTRACTS_CONTENT_URI, null, null);
            DB.distribsContractsVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
        }
        String system_ver_str = parser.getAttributeValue(null,"system_ver");
        // A missing system_ver becomes "0" so that the parse below succeeds.
        system_ver_str = StringUtils.orDefault(system_ver_str,"0");
        // the value is not used, it is only checked to be a number
        Integer.parseInt(system_ver_str);


        int eventType;
        for (eventType = parser.next(); ; eventType = parser.next()) {
            if (eventType == XmlPullParser.START_TAG) {
                // The mode stack holds one entry per open element, pushed here and popped on the
                // matching end tag. The mode at an end tag is therefore the mode of the element
                // being closed.
                parseModeStack.add(mode);
                String name = parser.getName();
                // Only direct children of the root are recognised. Any other element switches to
                // E_MODE_UNKNOWN, so everything nested in it is ignored.
                if( mode == ParseMode.E_MODE_DISTRIBS_CONTRACTS && name.equals("DistribsContractsToDelete") ){
                    mode = ParseMode.E_MODE_DISTRIBS_CONTRACT_TO_DELETE;
                    if( update ){
                        CR.delete(MTradeContentProvider.DISTRIBS_CONTRACTS_CONTENT_URI,"id=?",new String[]{parser.getAttributeValue(null,"distribs_contract_id")});
                    }
                }
                else if( mode == ParseMode.E_MODE_DISTRIBS_CONTRACTS&& name.equals("DistribsContractsRecord")){
                    mode = ParseMode.E_MODE_DISTRIBS_CONTRACT_RECORD;
                    values = new ContentValues();
                    values.clear();
                    values.put("id",parser.getAttributeValue(null,"distribs_contract_id"));
                    values.put("code",parser.getAttributeValue(null,"code"));
                    values.put("descr",parser.getAttributeValue(null,"descr"));
                    values.put("position",parser.getAttributeValue(null,"position"));
                    // The buffer is flushed as soon as it holds 300 rows. Slots are then
                    // overwritten from index 0, so entries past j may be stale rows from the
                    // previous batch.
                    bulk_insert_values[j] = values;
                    ++j;
                    if( j >= 300 ){
                        CR.bulkInsert(MTradeContentProvider.DISTRIBS_CONTRACTS_CONTENT_URI,bulk_insert_values);
                        j = 0;
                    }
                }

                else{
                    mode = ParseMode.E_MODE_UNKNOWN;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Reached only when the root element closes, because its start tag was consumed
                // before the loop and left the stack empty.
                if(mode == ParseMode.E_MODE_DISTRIBS_CONTRACTS){
                    if( j > 0){
                        ContentValues[] bulk_insert_values2;
                        // bulkInsert inserts every element it is given, so the last partial batch
                        // is copied into an array of exactly j entries. Example: 650 records go in
                        // as 300, 300 and then 50.
                        bulk_insert_values2 = new ContentValues[j];
                        for(int i=0;i<j;++i)
                            bulk_insert_values2[i] = bulk_insert_values[i];
                        CR.bulkInsert(MTradeContentProvider.DISTRIBS_CONTRACTS_CONTENT_URI,bulk_insert_values2);
                    }
                    // Records the loaded version under the "DISTRIBS_CONTRACTS" key once all rows
                    // are in.
                    values = new ContentValues();
                    values.clear();
                    values.put("param","DISTRIBS_CONTRACTS");
                    values.put("ver",DB.distribsContractsVersion);
                    CR.insert(MTradeContentProvider.VERSIONS_CONTENT_URI,values);
                }
                // An empty stack means the root has closed; this return is the only way out of the
                // loop.
                if( parseModeStack.size() == 0)
                    return new LoadResult(true,ParseMode.E_MODE_DISTRIBS_CONTRACTS,context.getString(R.string.message_contracts_for_distribs_loaded));
                mode = parseModeStack.get(parseModeStack.size()-1);
                parseModeStack.remove(parseModeStack.size()-1);
            }
        }

    }

    /**
     * Writes the text-format block of outgoing messages. The header is written only before the
     * first message that passes the filter. Returns true only if at least one message was written.
     */
    static boolean writeSendMessages(BufferedWriter out, ContentResolver CR,MyDatabase DB,boolean withoutFileOnly) throws IOException {
        boolean firstMessage = true;
        Cursor C = CR.query(MTradeContentProvider.MESSAGES_CONTENT_URI,new String[]{"acknowledged","uid","sender_id","receiver_id","text","fname","datetime","ver","type_idx"
            ,"date1","date2","client_id","agreement_id"
        }, "((acknowledged&4)<>0)||((acknowledged&6)==0)",null,null);

        int acknowledgedIdx = C.getColumnIndex("acknowledged");
        int uidIdx = C.getColumnIndex("uid");
        int senderIdIdx = C.getColumnIndex("sender_id");
        int receiverIdIdx = C.getColumnIndex("receiver_id");
        int textIdx = C.getColumnIndex("text");
        int fnameIdx = C.getColumnIndex("fname");
        int datetimeIdx = C.getColumnIndex("datetime");
        int verIdx = C.getColumnIndex("ver");
        int type_idxIdx = C.getColumnIndex("type_idx");

        int date1Idx = C.getColumnIndex("date1");
        int date2Idx = C.getColumnIndex("date2");
        int client_idIdx = C.getColumnIndex("client_id");
        int agreement_idIdx = C.getColumnIndex("agreement_id");

        int q;
        while( C.moveToNext() ){
            // With withoutFileOnly, messages that have a non-blank file name are left out.
            if( withoutFileOnly && !C.getString(fnameIdx).trim().isEmpty() )
                continue;
            if( firstMessage ){
                // Header lines: marker, a constant 0, then the exchange format. The last two end
                // in \n alone, not \r\n.
                out.write("##SENDMESSAGES##\r\n");
                out.write(String.format("%d\n",0));
                q = AppState.getInstance().config.formatVersion;
                out.write(String.format("%d\n", q));
                firstMessage = false;
            }

            out.write("@@@\r\n");
            out.write(String.format("%s\r\n",C.getString(uidIdx)));
            out.write(String.format("%d\r\n",C.getInt(acknowledgedIdx)));
            out.write(String.format("%s\r\n",C.getString(senderIdIdx)));
            out.write(String.format("%s\r\n",C.getString(receiverIdIdx)));

            int message_type_idx =  C.getInt(type_idxIdx);
            E_MESSAGE_TYPES e_message_type_idx = E_MESSAGE_TYPES.fromCode(message_type_idx);
            switch (e_message_type_idx){
                case E_MESSAGE_TYPE_SALES:
                case E_MESSAGE_TYPE_DEBT:{
                    // Sales and debt messages prefix the text with
                    // "#type#client#agreement#date1#date2#" on the same line. Null fields become
                    // empty so the field count stays fixed. Example: client C1 with no agreement
                    // gives "#<type>#C1##<date1>#<date2>#<text>".
                    out.write(String.format("#%d#",message_type_idx));
                    String client_id = C.getString(client_idIdx);
                    String agreement_id = C.getString(agreement_idIdx);
                    String date1 = C.getString(date1Idx);
                    String date2 = C.getString(date2Idx);
                    if( client_id == null) client_id = "";
                    out.write(String.format("%s#",client_id));
                    if( agreement_id == null) agreement_id = "";
                    out.write(String.format("%s#",agreement_id));
                    if( date1 == null) date1 = "";
                    out.write(String.format("%s#",date1));
                    if( date2 == null) date2 = "";
                    out.write(String.format("%s#",date2));
                    out.write(String.format("%s\r\n", FormatUtils.escapeText(C.getString(textIdx))));
                    break;
                }
                default:{
                    out.write(String.format("%s\r\n", FormatUtils.escapeText(C.getString(textIdx))));
                    break;
                }
            }
            out.write(String.format("%s\r\n", FormatUtils.escapeText(C.getString(fnameIdx))));
            out.write(String.format("%s\r\n",C.getString(datetimeIdx)));
            out.write(String.format("%d\r\n",C.getInt(verIdx)));

        }
        C.close();
        return !firstMessage;
    }


    /**
     * Unknown codes fall back to E_TRADE_TYPE_NAL, so 1, 4, 5, 6 and anything above 7 read the
     * same as 0.
     */
    public static E_TRADE_TYPE    tradeTypeFromCode(int code){
        E_TRADE_TYPE        res;
        switch(code){
            case 0: res = E_TRADE_TYPE.E_TRADE_TYPE_NAL;
            break;
            case 2: res = E_TRADE_TYPE.E_TRADE_TYPE_BEZNAL;
            break;
            case 3: res = E_TRADE_TYPE.E_TRADE_TYPE_CONSIGNATION;
            break;
            case 7: res = E_TRADE_TYPE.E_TRADE_TYPE_ROZN;
            break;
            default: res = E_TRADE_TYPE.E_TRADE_TYPE_NAL;
        }
        return res;
    }



    /**
     * Inverse of bwToCode. Codes outside 0..3 map to E_BW_UPR.
     */
    public static E_BW bwFromCode(int code){
        E_BW  res;
        switch(code){
            case 0: res = E_BW.E_BW_UPR;
                break;
            case 1: res = E_BW.E_BW_BOTH;
                break;
            case 2: res = E_BW.E_BW_TARA;
                break;
            case 3: res = E_BW.E_BW_BPZ;
                break;
            default: res = E_BW.E_BW_UPR;
        }
        return res;
    }
    /**
     * A null or unlisted value gives 0, the code of E_BW_UPR.
     */
    public static int bwToCode(E_BW bw_type){
        int res = 0;
        if( bw_type == E_BW.E_BW_UPR )
            res = 0;
        else if( bw_type == E_BW.E_BW_BOTH)
            res = 1;
        else if( bw_type == E_BW.E_BW_TARA)
            res = 2;
        else if( bw_type == E_BW.E_BW_BPZ)
            res = 3;
        return res;
    }



    /**
     * Applies incoming distribution documents. Only documents already stored locally are
     * rewritten, and their uids are added to uids. For the others only the server version is kept
     * in DB.distribsVersions.
     */
    static LoadResult parseDistribsRecords(Context context,MyDatabase DB, XmlPullParser parser,ArrayList<UUID> uids) throws IOException, XmlPullParserException {
        ContentResolver CR = context.getContentResolver();
        List<ParseMode > parseModeStack = new ArrayList<>();
        ParseMode mode = ParseMode.E_MODE_DISTRIBS_M;
        // One record object is reused for every DistribsRecord. Fields that are not reassigned
        // keep the value from the loaded document or from the previous record.
        MyDatabase.DistribsRecord distribs = new MyDatabase.DistribsRecord();
        MyDatabase.DistribsLineRecord distribs_line = new MyDatabase.DistribsLineRecord();
        String system_ver_str = parser.getAttributeValue(null,"system_ver");
        system_ver_str = StringUtils.orDefault(system_ver_str,"0");
        // the value is not used, it is only checked to be a number
        Integer.parseInt(system_ver_str);

        boolean need_load = false;


        int eventType;
        for (eventType = parser.next(); ; eventType = parser.next()) {
            if( eventType == XmlPullParser.START_TAG ) {
                parseModeStack.add(mode);
                String name = parser.getName();
                if( mode == ParseMode.E_MODE_DISTRIBS_M &&  name.equals("DistribsRecord") ){
                    mode = ParseMode.E_MODE_DISTRIBS_M_RECORD;
                    String uid = parser.getAttributeValue(null,"distribs_uid");
                    // Braces are stripped before UUID.fromString, so both "{...}" and bare forms
                    // are accepted. A missing attribute throws here.
                    uid = uid.replace("{","");
                    uid = uid.replace("}","");
                    distribs.uid = UUID.fromString(uid);
                    boolean found = false;
                    // If several local documents share the uid, the newest by datedoc is taken.
                    Cursor C = CR.query(MTradeContentProvider.DISTRIBS_CONTENT_URI,new String[] {"_id"},"uid=?",new String[] {distribs.uid.toString()},"datedoc desc");
                    if( C.moveToNext() ){
                        if( loadDistribsRecord(CR,distribs,C.getLong(0)) ) {
                            // The local lines are dropped after loading, so the saved document
                            // holds no lines carried over from the local copy.
                            distribs.lines.clear();
                            found = true;
                        }
                    }
                    C.close();
                    distribs.id = new MyDatabase.MyID(parser.getAttributeValue(null,"distribs_id"));
                    distribs.numdoc = parser.getAttributeValue(null,"numdoc");
                    String date = parser.getAttributeValue(null,"datedoc");
                    // A datedoc of any length other than 14 is ignored and the previous value
                    // stays.
                    if( date.length() == 14)
                        distribs.datedoc = date;
                    distribs.clientId = new MyDatabase.MyID(parser.getAttributeValue(null,"client_id"));
                    distribs.distrPointId = new MyDatabase.MyID(parser.getAttributeValue(null,"distr_point_id"));
                    distribs.curatorId = new MyDatabase.MyID(parser.getAttributeValue(null,"curator_id"));
                    distribs.comment = parser.getAttributeValue(null,"comment");
                    distribs.version = Integer.parseInt(parser.getAttributeValue(null,"version"));
                    distribs.versionPDA = Integer.parseInt(parser.getAttributeValue(null,"versionPDA"));
                    distribs.versionAck = Integer.parseInt(parser.getAttributeValue(null,"version_ack"));
                    distribs.versionPDAAck = Integer.parseInt(parser.getAttributeValue(null,"versionPDA_ack"));
                    String state_str = parser.getAttributeValue(null,"state");
                    distribs.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_CREATED;
                    // States are matched by their string form. Any string that matches none of the
                    // listed states becomes E_DISTRIBS_STATE_UNKNOWN.
                    if( state_str.equals(MyDatabase.getDistribsStateString(E_DISTRIBS_STATE.E_DISTRIBS_STATE_LOADED,null)) )
                        distribs.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_LOADED;
                    else if( state_str.equals(MyDatabase.getDistribsStateString(E_DISTRIBS_STATE.E_DISTRIBS_STATE_ACKNOWLEDGED,null)) )
                        distribs.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_ACKNOWLEDGED;
                    else if( state_str.equals(MyDatabase.getDistribsStateString(E_DISTRIBS_STATE.E_DISTRIBS_STATE_COMPLETED,null)) )
                        distribs.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_COMPLETED;
                    else if( state_str.equals(MyDatabase.getDistribsStateString(E_DISTRIBS_STATE.E_DISTRIBS_STATE_QUERY_CANCEL,null)) )
                        distribs.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_QUERY_CANCEL;
                    else if( state_str.equals(MyDatabase.getDistribsStateString(E_DISTRIBS_STATE.E_DISTRIBS_STATE_CANCELED,null)) )
                        distribs.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_CANCELED;
                    else
                        distribs.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_UNKNOWN;

                    need_load = found;
                }
                else if( mode == ParseMode.E_MODE_DISTRIBS_M_RECORD &&  name.equals("Line") ){
                    mode = ParseMode.E_MODE_ORDERS_M_LINE;
                    distribs_line.contractId = new MyDatabase.MyID(parser.getAttributeValue(null,"distribs_contract_id"));
                    distribs_line.quantity = Double.parseDouble(parser.getAttributeValue(null,"quantity"));
                    distribs.lines.add(distribs_line.clone());
                }
                else
                    mode = ParseMode.E_MODE_UNKNOWN;
            }
            else if( eventType == XmlPullParser.END_TAG ){
                // The record is saved when its own end tag closes, after all of its attributes
                // have been applied.
                if( mode == ParseMode.E_MODE_DISTRIBS_M_RECORD ){
                    if(need_load){
                        saveDistribs(CR,distribs,0);
                        uids.add(distribs.uid);
                    }
                    else
                        DB.distribsVersions.put(distribs.uid,Integer.valueOf(distribs.version));
                }
                if( parseModeStack.size() == 0)
                    return new LoadResult(true,ParseMode.E_MODE_DISTRIBS_M,context.getString(R.string.message_distribs_updates_loaded));
                mode = parseModeStack.get(parseModeStack.size()-1);
                parseModeStack.remove( parseModeStack.size()-1);
            }
        }

    }

    /**
     * XML variant of writeSendMessages with the same filter. The SendMessages root is written even
     * when no message qualifies.
     */
    static boolean serializeSendMessages(OutputStream outputStream, ContentResolver CR,MyDatabase DB,boolean withoutFileOnly) throws IOException {
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(outputStream,"UTF-8");
        serializer.startDocument(null,true);
        serializer.setFeature( "http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.startTag(null,"SendMessages");

        String text;
        Cursor C = CR.query(MTradeContentProvider.MESSAGES_CONTENT_URI,new String[]{"acknowledged","uid","sender_id","receiver_id","text","fname","datetime","ver","type_idx"
                ,"date1","date2","client_id","agreement_id"
        }, "((acknowledged&4)<>0)||((acknowledged&6)==0)",null,null);
        int acknowledgedIdx = C.getColumnIndex("acknowledged");
        int uidIdx = C.getColumnIndex("uid");
        int senderIdIdx = C.getColumnIndex("sender_id");
        int receiverIdIdx = C.getColumnIndex("receiver_id");
        int textIdx = C.getColumnIndex("text");
        int fnameIdx = C.getColumnIndex("fname");
        int datetimeIdx = C.getColumnIndex("datetime");
        int verIdx = C.getColumnIndex("ver");
        int type_idxIdx = C.getColumnIndex("type_idx");

        int date1Idx = C.getColumnIndex("date1");
        int date2Idx = C.getColumnIndex("date2");
        int client_idIdx = C.getColumnIndex("client_id");
        int agreement_idIdx = C.getColumnIndex("agreement_id");
        boolean noneWritten = true;
        while( C.moveToNext() ){
            if( withoutFileOnly && !C.getString(fnameIdx).trim().isEmpty() ){
                continue;
            }

            serializer.startTag(null,"SendMessage");
            serializer.attribute(null,"uid",C.getString(uidIdx));
            serializer.attribute(null,"ack",String.format("%d",C.getInt(acknowledgedIdx)));
            serializer.attribute(null,"sender_id",C.getString(senderIdIdx));
            serializer.attribute(null,"receiver_id",C.getString(receiverIdIdx));
            serializer.attribute(null,"fname",FormatUtils.escapeText(C.getString(fnameIdx)));
            serializer.attribute(null,"datetime",C.getString(datetimeIdx));
            Integer ver = C.getInt(verIdx);
            noneWritten = false;
            serializer.attribute(null,"ver",String.format("%d",ver));
            int message_type_idx =  C.getInt(type_idxIdx);

            serializer.attribute(null,"message_type",String.format("%d",message_type_idx));

            E_MESSAGE_TYPES e_message_type_idx = E_MESSAGE_TYPES.fromCode(message_type_idx);

            // Every message gets a Details child holding the text. Sales and debt messages also
            // carry client, agreement and dates, with nulls written as empty strings.
            switch (e_message_type_idx){
                case E_MESSAGE_TYPE_SALES:
                case E_MESSAGE_TYPE_DEBT:{
                    serializer.startTag(null,"Details");
                    String client_id = C.getString(client_idIdx);
                    String agreement_id = C.getString(agreement_idIdx);
                    String date1 = C.getString(date1Idx);
                    String date2 = C.getString(date2Idx);
                    if( client_id == null) client_id = "";
                    serializer.attribute(null,"clientId", client_id);
                    if( agreement_id == null) agreement_id = "";
                    serializer.attribute(null,"agreementId", agreement_id);
                    if( date1 == null) date1 = "";
                    serializer.attribute(null,"date1", date1);
                    if( date2 == null) date2 = "";
                    serializer.attribute(null,"date2", date2);
                    text = FormatUtils.escapeText(C.getString(textIdx));
                    serializer.attribute(null,"text", text);
                    serializer.endTag(null,"Details");
                    break;
                }
                default:{
                    serializer.startTag(null,"Details");
                    text = FormatUtils.escapeText(C.getString(textIdx));
                    serializer.attribute(null,"text",text);
                    serializer.endTag(null,"Details");
                    break;
                }
            }

            serializer.endTag(null,"SendMessage");
        }
        C.close();
        serializer.endTag(null,"SendMessages");
        serializer.endDocument();
        serializer.flush();
        return !noneWritten;

    }

    /**
     * Loads equipment from the root element, with the same version rules as the contracts parser.
     * Rows are inserted one at a time, not in batches.
     */
    static LoadResult parseEquipment(Context context,MyDatabase DB, XmlPullParser parser, boolean update) throws IOException, XmlPullParserException {
        ContentResolver CR = context.getContentResolver();
        List<ParseMode > parseModeStack = new ArrayList<>();
        ParseMode mode = ParseMode.E_MODE_EQUIPMENT;
        ContentValues values;

        if( update ) {

            int ver = Integer.parseInt(parser.getAttributeValue(null, "ver"));
            if( DB.equipmentVersion >= ver && ver>=0)
                return new LoadResult(false);

            if( ver < 0 ) {
                DB.equipmentVersion = -ver;
                update = false;
                CR.delete(MTradeContentProvider.EQUIPMENT_CONTENT_URI, null, null);
            }
            else
                DB.equipmentVersion = ver;
        }
        else{
            CR.delete(MTradeContentProvider.EQUIPMENT_CONTENT_URI,null, null);
            DB.equipmentVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
        }
        String system_ver_str = parser.getAttributeValue(null,"system_ver");
        system_ver_str = StringUtils.orDefault(system_ver_str,"0");
        // the value is not used, it is only checked to be a number
        Integer.parseInt(system_ver_str);


        int eventType;
        for (eventType = parser.next(); ; eventType = parser.next()) {
            if( eventType == XmlPullParser.START_TAG ) {
                parseModeStack.add(mode);
                String name = parser.getName();
                if( mode == ParseMode.E_MODE_EQUIPMENT&& name.equals("EquipmentToDelete") ){
                    mode = ParseMode.E_MODE_EQUIPMENT_TO_DELETE;
                    if( update ){
                        CR.delete(MTradeContentProvider.EQUIPMENT_CONTENT_URI,"id=?",new String[]{parser.getAttributeValue(null,"equipment_id")});
                    }
                }
                else if( mode == ParseMode.E_MODE_EQUIPMENT&& name.equals("EquipmentRecord") ){
                    mode = ParseMode.E_MODE_EQUIPMENT_RECORD;
                    values = new ContentValues();
                    values.clear();
                    values.put("id",parser.getAttributeValue(null,"equipment_id"));
                    values.put("code",parser.getAttributeValue(null,"code"));
                    values.put("descr",parser.getAttributeValue(null,"descr"));
                    // A missing flags attribute is stored as 0.
                    values.put("flags",Integer.parseInt(StringUtils.orDefault(parser.getAttributeValue(null,"flags"),"0")));
                    CR.insert(MTradeContentProvider.EQUIPMENT_CONTENT_URI,values);
                }
                else
                    mode = ParseMode.E_MODE_UNKNOWN;
            }
            else if( eventType == XmlPullParser.END_TAG ){
                // The root has closed: the equipment version is recorded, and the empty stack then
                // ends the loop.
                if(mode == ParseMode.E_MODE_EQUIPMENT){
                    values= new ContentValues();
                    values.clear();
                    values.put("param","EQUIPMENT");
                    values.put("ver",DB.equipmentVersion);
                    CR.insert(MTradeContentProvider.VERSIONS_CONTENT_URI,values);
                }
                if( parseModeStack.size() == 0)
                    return new LoadResult(true,ParseMode.E_MODE_EQUIPMENT,context.getString(R.string.message_equipment_updates_loaded));
                mode = parseModeStack.get(parseModeStack.size()-1);
                parseModeStack.remove( parseModeStack.size()-1);
            }
        }
    }
    /**
     * Writes the device name and, only when pushCode is non-empty, the FCM instance id. Always
     * returns true; serializer errors surface as IOException.
     */
    static boolean writeMiscXml(OutputStream outputStream,String pushCode) throws IOException {

        AppState.getInstance();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(outputStream,"UTF-8");
        serializer.startDocument(null,true);
        serializer.setFeature( "http://xmlpull.org/v1/doc/features.html#indent-output", true);
        serializer.startTag(null,"Misc");
        serializer.attribute(null,"DeviceName", FormatUtils.getDeviceName());
        if( pushCode != null && !pushCode.isEmpty() )
            serializer.attribute(null,"FCM_InstanceId",pushCode);
        serializer.endTag(null,"Misc");
        serializer.endDocument();
        serializer.flush();
        return true;
    }

	
	/**
	 * Loads equipment rests from the parser, which must be positioned on the root element. A
	 * negative "ver" forces a full reload even during an update. Rows are buffered and inserted in
	 * batches of recs_to_insert.
	 */
	static LoadResult importEquipmentRests(Context context, MyDatabase db, XmlPullParser xpp, boolean updating) throws IOException, XmlPullParserException {
	    final int recs_to_insert = 300;

		ContentResolver cr = context.getContentResolver();
		
		// Stack of the enclosing modes. A START_TAG pushes and an END_TAG pops, so when it is
		// empty on an END_TAG the root element has just closed.
		ArrayList<ParseMode> prev_mode = new ArrayList<ParseMode>();
		
		ParseMode mode = ParseMode.E_MODE_EQUIPMENT_RESTS;
		int recs_count = 0;
		
		String tag;

		int ver;
		
		AppState appState = AppState.getInstance();
		
		// Reused buffers. A full batch is sent as the whole array, so every slot must hold a
		// complete record at that moment.
		ContentValues [] recs = new ContentValues[recs_to_insert];
		for (int i = 0; i < recs_to_insert; ++i) {
			recs[i] = new ContentValues();
		}
		
		if (updating == true) {
			ver = Integer.parseInt(xpp.getAttributeValue(null, "ver"));
			// Stale or equal positive version: return without reading any child element and
			// without touching the table.
			if (db.equipmentRestsVersion >= ver && ver>=0) {
				return new LoadResult(false);
			}
			// A negative version means the full data set follows. It is stored as its absolute
			// value, e.g. ver=-12 stores 12. The table is cleared, and updating is switched off so
			// that delete records are ignored.
			if (ver<0) {
				db.equipmentRestsVersion=-ver;
				cr.delete(MTradeContentProvider.EQUIPMENT_RESTS_CONTENT_URI, null, null);
				updating = false;
				
			} else {
				db.equipmentRestsVersion=ver;
			}			
		}
		else {
			//удалим остатки
			cr.delete(MTradeContentProvider.EQUIPMENT_RESTS_CONTENT_URI, null, null);
			
			ver = Integer.parseInt(xpp.getAttributeValue(null, "ver"));
			db.equipmentRestsVersion = ver;
		}
		
		// Throws NumberFormatException on a non-numeric "system_ver". A missing one counts as "0".
		Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0"));		
		
		int eventType;
			    
	    while (true) {
	    	eventType = xpp.next();
	             
	     	 switch (eventType) {
	     	    case XmlPullParser.START_DOCUMENT:
	     	       // Do nothing
	     	       break;
	     	    case XmlPullParser.START_TAG:
	     	    	prev_mode.add(mode);
	     	    	
	     	    	tag = xpp.getName();
	     	    	
	     	    	if (mode == ParseMode.E_MODE_EQUIPMENT_RESTS && tag.equals("EquipmentRestsToDelete")) {
	     	    		mode = ParseMode.E_MODE_EQUIPMENT_REST_TO_DELETE;
	     	    		
						if (updating == true) {
							// With any of these settings, rows are keyed by distribution point
							// instead of agreement. Records below store a fixed agreement_id, so
							// deletes must match on distr_point_id. The same condition appears on
							// the insert side and must stay in step with it.
							if (appState.config.extendedFormat == true || appState.config.restsByDistrPoint == true || appState.config.restsWithoutAgreement == true || appState.config.restsIgnoreAgreement == true) {
								// With a doc_id only that document's row is removed. Without one,
								// every row for the key goes, whatever its doc_id.
								if (xpp.getAttributeValue(null, "doc_id")!=null) {
									cr.delete(MTradeContentProvider.EQUIPMENT_RESTS_CONTENT_URI, "client_id=? and nomenclature_id=? and distr_point_id=? and doc_id=?", 
						                    new String [] { xpp.getAttributeValue(null, "client_id"), xpp.getAttributeValue(null, "nomenclature_id"), xpp.getAttributeValue(null, "distr_point_id"), xpp.getAttributeValue(null, "doc_id") });
								}
								else {
									cr.delete(MTradeContentProvider.EQUIPMENT_RESTS_CONTENT_URI, "client_id=? and nomenclature_id=? and distr_point_id=?", 
						                    new String [] { xpp.getAttributeValue(null, "client_id"), xpp.getAttributeValue(null, "nomenclature_id"), xpp.getAttributeValue(null, "distr_point_id") });
								}
							}
							else {
								if (xpp.getAttributeValue(null, "doc_id")!=null) {
									cr.delete(MTradeContentProvider.EQUIPMENT_RESTS_CONTENT_URI, "client_id=? and agreement_id=? and nomenclature_id=? and doc_id=?", 
						                    new String [] { xpp.getAttributeValue(null, "client_id"), xpp.getAttributeValue(null, "agreement_id"), xpp.getAttributeValue(null, "nomenclature_id"), xpp.getAttributeValue(null, "doc_id") });
								}
								else {
									cr.delete(MTradeContentProvider.EQUIPMENT_RESTS_CONTENT_URI, "client_id=? and agreement_id=? and nomenclature_id=?", 
						                    new String [] { xpp.getAttributeValue(null, "client_id"), xpp.getAttributeValue(null, "agreement_id"), xpp.getAttributeValue(null, "nomenclature_id") });
								}
							}
		    	    		
						}
	     	    	} else if (mode == ParseMode.E_MODE_EQUIPMENT_RESTS && tag.equals("EquipmentRestsRecord")) {
	     	    		recs_count++;
	     	    		mode = ParseMode.E_MODE_EQUIPMENT_REST_RECORD;
	     	    		
	     	    		// recs_count counts only the current batch because it is reset after each
	     	    		// flush. The 301st record therefore lands in slot 0 again.
	     	    		ContentValues rec = recs[(recs_count-1)%recs_to_insert];
	     	    		
	     	    		rec.clear();
	     	    		
					    rec.put("client_id", xpp.getAttributeValue(null, "client_id"));
					    rec.put("nomenclature_id", xpp.getAttributeValue(null, "nomenclature_id"));
					    rec.put("distr_point_id", xpp.getAttributeValue(null, "distr_point_id"));
					    rec.put("quantity", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "quantity"), "0.0")));
					    rec.put("sum", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "sum"), "0.0")));
					    rec.put("flags", Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "flags"), "0")));
					    if (appState.config.extendedFormat == true || appState.config.restsByDistrPoint == true || appState.config.restsWithoutAgreement == true || appState.config.restsIgnoreAgreement == true) {
						    rec.put("agreement_id", "     0   ");
					    } else {
						    rec.put("agreement_id", xpp.getAttributeValue(null, "agreement_id"));
					    }
					    rec.put("doc_id", xpp.getAttributeValue(null, "doc_id"));
					    rec.put("doc_descr", xpp.getAttributeValue(null, "doc_descr"));
					    rec.put("date", xpp.getAttributeValue(null, "date"));
					    rec.put("datepast", xpp.getAttributeValue(null, "datepast"));
					    
					    // Every 300th record flushes the full buffer and restarts the count.
					    if ((recs_count%recs_to_insert) == 0) {
						    cr.bulkInsert(MTradeContentProvider.EQUIPMENT_RESTS_CONTENT_URI, recs);
						    recs_count = 0;
					    }
		    	    	 
	     	    	} else {
	     	    		mode = ParseMode.E_MODE_UNKNOWN;
	     	    	}
	     	       break;
	     	    case XmlPullParser.END_TAG:
	     	    	// The mode is the root's only when the root element itself closes. Child
	     	    	// END_TAGs leave the mode of the child and do not flush.
	     	    	if (mode == ParseMode.E_MODE_EQUIPMENT_RESTS) {
	     	    		if (recs_count > 0) {
	     	    			// Only the first recs_count slots belong to this batch. Later slots
	     	    			// still hold rows that were already inserted.
	     	    			ContentValues [] recs_ = new ContentValues[recs_count];
	     	    			for (int i = 0; i < recs_count; ++i) {
	     	    				recs_[i] = recs[i];
	     	    			}
						    cr.bulkInsert(MTradeContentProvider.EQUIPMENT_RESTS_CONTENT_URI, recs_);
	     	    		}
	     	    		
					    // The version row is written only after all data is inserted, and only
					    // when the root closes normally.
					    ContentValues rec = new ContentValues();
					    rec.clear();
					    rec.put("param", "EQUIPMENT_RESTS");
					    rec.put("ver", db.equipmentRestsVersion);
					    cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, rec);
	     	    	}
	     	    	if (prev_mode.size() == 0) {
	     	    		return new LoadResult(true, ParseMode.E_MODE_EQUIPMENT_RESTS, context.getString(R.string.message_equipment_rests_updates_loaded));
	     	    	}
     	    		mode = prev_mode.get(prev_mode.size()-1);
     	    		prev_mode.remove(prev_mode.size()-1);
		     	break;
	     	    case XmlPullParser.TEXT:
	     	       // Do nothing
	     	       break;
	     	}
	    }
	}
	
	/**
	 * Writes pending orders in the text format and adds the uid of each written order to
	 * orderUids. Returns true only if at least one order was written. Empty-order entries are
	 * written first and do not count.
	 */
	static boolean writePendingOrdersText(BufferedWriter writer, ContentResolver cr, MyDatabase db, ArrayList<UUID> orderUids) throws IOException {
	    // Inverted flag: true means no order has been written yet.
	    boolean found_orders = true;

		MyDatabase.OrderRecord orderRecord;

AppState appState;
int _id;

		for (Map.Entry<UUID, Integer> entry : db.orderVersions.entrySet()) {
			writer.write("##EMPTYORDERPDA##\r\n");
			
			writeRecordHeader(writer, entry.getKey(), entry.getValue());
		}
		
 appState = AppState.getInstance();
		// AND binds tighter than OR. Orders in the query-cancel state are therefore sent even when
		// they are acknowledged or marked dont_need_send.
		Cursor orders = cr.query(MTradeContentProvider.ORDERS_CONTENT_URI, new String [] { "_id" }, "(versionPDA_ack<>versionPDA or version<>version_ack) and dont_need_send=0 or state="+E_ORDER_STATE.E_ORDER_STATE_QUERY_CANCEL.getCode(), null, null);
		if (orders!= null) {
			_id = orders.getColumnIndex ("_id");
			while (orders.moveToNext ()) {
				orderRecord = new MyDatabase.OrderRecord();
				
				// Orders that fail to load are skipped silently and are not added to orderUids.
				if (loadOrder(cr, orderRecord, orders.getLong(_id))) {
					if (found_orders) {
						found_orders = false;
					}
					
					writer.write("##ORDERPDA##\r\n");
					// Each order block is the marker, then a literal 0, then the format version,
					// each ending in CRLF.
					writer.write(String.format("%d\r\n", 0));

					writer.write(String.format("%d\r\n", appState.config.formatVersion));
					
					if (appState.config.extendedFormat == true || appState.config.fullOrderFormat) {
						writeOrderRecord(writer, orderRecord, true, true);
					} else {
						writeOrderRecord(writer, orderRecord, true, false);
					}
					orderUids.add(orderRecord.uid);
				}
			}
			
			orders.close();
		}
		
		return !found_orders;
	}
	
	/**
	 * Code of a trade type for the exchange format. Cash and any type not listed here both give 0.
	 */
	static public int tradeTypeCode(E_TRADE_TYPE type) {
		if (type == E_TRADE_TYPE.E_TRADE_TYPE_NAL) {
			return 0;
		}
		else if (type == E_TRADE_TYPE.E_TRADE_TYPE_BEZNAL) {
			return 2;
		}
		else if (type == E_TRADE_TYPE.E_TRADE_TYPE_CONSIGNATION) {
			return 3;
		}
		else if (type == E_TRADE_TYPE.E_TRADE_TYPE_ROZN) {
			return 7;
		}
		return 0;
	}
	
	/*
	 * returns -CheckInterval-1 if CheckCoord is set, otherwise 0
	 */
	static int importPaymentPartners(Context context, MyDatabase db, XmlPullParser xpp) throws IOException, XmlPullParserException {
		// The return value is one less than the negated interval, e.g. CheckInterval=5 gives -6
		// and CheckInterval=0 gives -1. Any set CheckCoord therefore yields a negative value,
		// never 0.
		ContentResolver cr = context.getContentResolver();
		
		ArrayList<ParseMode> prev_mode = new ArrayList<ParseMode>();
		
		ParseMode mode = ParseMode.E_MODE_GPS_M;
		
		String tag;

		Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0"));

		String checkCoord;
		checkCoord = StringUtils.orDefault(xpp.getAttributeValue(null, "CheckCoord"), "0");

		int result = 0;
		if (Integer.parseInt(checkCoord)!=0) {
			String checkIntervalAttr;
			checkIntervalAttr = StringUtils.orDefault(xpp.getAttributeValue(null, "CheckInterval"), "0");
			result = -Integer.parseInt(checkIntervalAttr)-1;
		}

		int eventType;
			    
	    while (true) {
	    	eventType = xpp.next();
	             
	     	 switch (eventType) {
	     	    case XmlPullParser.START_DOCUMENT:
	     	       // Do nothing
	     	       break;
	     	    case XmlPullParser.START_TAG:
	     	    	prev_mode.add(mode);
	     	    	
	     	    	tag = xpp.getName();
	     	    	
	     	    	if (mode == ParseMode.E_MODE_GPS_M && tag.equals("GpsRecord")) {
	     	    		mode = ParseMode.E_MODE_GPS_M_RECORD;

	     	    		// Each GpsRecord removes the stored coordinates carrying the same version.
	     	    		// No rows are inserted here.
	     	    		cr.delete(MTradeContentProvider.GPS_COORDS_CONTENT_URI, "version=?", new String [] {xpp.getAttributeValue(null, "version")});
	     	    	} else {
	     	    		mode = ParseMode.E_MODE_UNKNOWN;
	     	    	}
	     	       break;
	     	    case XmlPullParser.END_TAG:
	     	    	if (prev_mode.size() == 0) {
	     	    		return result;
	     	    	}
     	    		mode = prev_mode.get(prev_mode.size()-1);
     	    		prev_mode.remove(prev_mode.size()-1);
		     	break;
	     	    case XmlPullParser.TEXT:
	     	       // Do nothing
	     	       break;
	     	}
	    }
	}
	
	/**
	 * XML counterpart of writePendingOrdersText with the same selection and return value. The
	 * stream is flushed but left open for the caller. An empty Orders element is still written
	 * when nothing is pending.
	 */
	static boolean writePendingOrdersXml(OutputStream stream, ContentResolver cr, MyDatabase db, ArrayList<UUID> orderUids) throws IOException {
	    XmlSerializer serializer = Xml.newSerializer();

	    boolean found_orders = true;

		MyDatabase.OrderRecord orderRecord;

AppState appState;
int _id;
	    
	    serializer.setOutput(stream, "UTF-8");
	    serializer.startDocument(null, Boolean.valueOf(true));
	    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
	    serializer.startTag(null, "Orders");	    
		
	    for (Map.Entry<UUID, Integer> entry : db.orderVersions.entrySet()) {
			writeEmptyOrder(serializer, entry.getKey(), entry.getValue());
		}
	    
 appState = AppState.getInstance();
		Cursor orders = cr.query(MTradeContentProvider.ORDERS_CONTENT_URI, new String [] { "_id" }, "(versionPDA_ack<>versionPDA or version<>version_ack) and dont_need_send=0 or state="+E_ORDER_STATE.E_ORDER_STATE_QUERY_CANCEL.getCode(), null, null);
		if (orders!= null) {
			_id = orders.getColumnIndex ("_id");
			while (orders.moveToNext()) {				
				orderRecord = new MyDatabase.OrderRecord();
				if (loadOrder(cr, orderRecord, orders.getLong(_id))) {
					if (found_orders) {
						found_orders = false;
					}
					
					if (appState.config.extendedFormat == true || appState.config.fullOrderFormat) {
						writeOrderXml(serializer, orderRecord, true, true);
					} else {
						writeOrderXml(serializer, orderRecord, true, false);
					}
					orderUids.add(orderRecord.uid);
				}
			}
			
			orders.close();
		}
    	
	    serializer.endTag(null, "Orders");
	    serializer.endDocument();
	    serializer.flush();
	    		
		return !found_orders;
	}
	
	/**
	 * Finds the client's price rule for a nomenclature item by walking up its parent groups. The
	 * nearest rule wins. Returns null when the client has no rules or none applies on the path.
	 */
	static MyDatabase.ClientPriceRecord findPriceRule(ContentResolver cr, MyDatabase.MyID client_id, MyDatabase.MyID node_id) {
		String target_id;
		MyDatabase.ClientPriceRecord price_record;
		
		Map<String, MyDatabase.ClientPriceRecord> prices = new HashMap<String, MyDatabase.ClientPriceRecord>();
		
		Cursor price_rules = cr.query(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, new String [] { "nomenclature_id", "priceAdd", "priceProcent" }, "client_id=?", 
		                    new String [] { client_id.toString() }, 
		                    null);
		int nomenclature_id = price_rules.getColumnIndex("nomenclature_id");
		int pricea = price_rules.getColumnIndex("priceAdd");
		int pricep = price_rules.getColumnIndex("priceProcent");
		while (price_rules.moveToNext()) {
			price_record = new MyDatabase.ClientPriceRecord();
			price_record.clientId = client_id;
			price_record.nomenclatureId = new MyDatabase.MyID(price_rules.getString(nomenclature_id));
			price_record.priceAdd = price_rules.getDouble(pricea);
			price_record.priceProcent = price_rules.getDouble(pricep);

			prices.put(price_record.nomenclatureId.toString(), price_record);
		}
		
		// Without rules for the client the nomenclature tree is never queried.
		if (prices.size() == 0) {
			price_rules.close();
			return null;
		}
		
		Cursor node = null;
		ArrayList<String> ids = new ArrayList<String>();
		target_id = node_id.toString();
		
		while (true) {
			// Example: item A in group G1 inside G0, with a rule only for G0. A and G1 miss, then
			// the rule for G0 is returned.
			if (prices.containsKey(target_id)) {
				price_rules.close();
				return prices.get(target_id);
			}
			
			ids.add(target_id);
			
			node = cr.query(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, new String [] { "parent_id" }, "id=?", 
                    new String [] { target_id }, 
                    null);
			// If the node is not found, target_id stays unchanged and the check below ends the
			// walk.
			if (node.moveToFirst()) {
				target_id=node.getString(0);
			}
			node.close();
			
			//проверка на циклическую ссылку, чтобы не зависнуть в цикле
			if (ids.contains(target_id)) {
				break;
			}
		}
		
		price_rules.close();
		
		return null;
	}
	
	/**
	 * Same version and batching scheme as importEquipmentRests, but for nomenclature. Deletions
	 * match only on nomenclature_id.
	 */
	static LoadResult importNomenclature(Context context, MyDatabase db, XmlPullParser xpp, boolean updating) throws IOException, XmlPullParserException {
	    final int recs_to_insert = 300;

		ContentResolver cr = context.getContentResolver();
		
		ArrayList<ParseMode> prev_mode = new ArrayList<ParseMode>();
		
		ParseMode mode = ParseMode.E_MODE_NOMENCLATURE;
		int recs_count = 0;
		
		String tag, attrValue;

		int ver;
		
		ContentValues [] recs = new ContentValues[recs_to_insert];
		for (int i = 0; i < recs_to_insert; ++i) {
			recs[i] = new ContentValues();
		}
		
		if (updating == true) {
			ver = Integer.parseInt(xpp.getAttributeValue(null, "ver"));
			if (db.nomenclatureVersion >= ver && ver>=0) {
				return new LoadResult(false);
			}
			if (ver<0) {
				db.nomenclatureVersion=-ver;
				cr.delete(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, null, null);
				updating = false;
				
			} else {
				db.nomenclatureVersion=ver;
			}			
		}
		else {
			//удалим номенклатуру
			cr.delete(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, null, null);
			
			ver = Integer.parseInt(xpp.getAttributeValue(null, "ver"));
			db.nomenclatureVersion = ver;
		}
		
		Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0"));		
		
		int eventType;
			    
	    while (true) {
	    	eventType = xpp.next();
	             
	     	 switch (eventType) {
	     	    case XmlPullParser.START_DOCUMENT:
	     	       // Do nothing
	     	       break;
	     	    case XmlPullParser.START_TAG:
	     	    	prev_mode.add(mode);
	     	    	
	     	    	tag = xpp.getName();
	     	    	
	     	    	if (mode == ParseMode.E_MODE_NOMENCLATURE && tag.equals("NomenclatureToDelete")) {
	     	    		mode = ParseMode.E_MODE_NOMENCLATURE_TO_DELETE;
	     	    		
						if (updating == true) {
	     	    			cr.delete(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, "id=?", 
                                    new String [] { xpp.getAttributeValue(null, "nomenclature_id") });
						}
	     	    	} else if (mode == ParseMode.E_MODE_NOMENCLATURE && tag.equals("NomenclatureRecord")) {
	     	    		recs_count++;
	     	    		mode = ParseMode.E_MODE_NOMENCLATURE_RECORD;
	     	    		
	     	    		// The ring-buffer index works as in importEquipmentRests. The count is
	     	    		// reset after every flush of 300.
	     	    		ContentValues rec = recs[(recs_count-1)%recs_to_insert];
	     	    		
	     	    		rec.clear();
	     	    		
					    rec.put("id", xpp.getAttributeValue(null, "nomenclature_id"));
					    rec.put("code", xpp.getAttributeValue(null, "code"));
					    // Unlike most attributes, "isFolder" and "descr" have no default. A
					    // missing one throws and aborts the import.
					    rec.put("isFolder", Integer.parseInt(xpp.getAttributeValue(null, "isFolder")));
						attrValue=xpp.getAttributeValue(null, "parent_id");
					    // An empty parent is stored as the fixed root id, so that parent_id is
					    // never empty in the table.
					    if (new MyDatabase.MyID(attrValue).isEmpty()) {
					    	attrValue="     0   ";
					    }
					    rec.put("parent_id", attrValue);
					    rec.put("descr", xpp.getAttributeValue(null, "descr"));
					    rec.put("descr_lower", xpp.getAttributeValue(null, "descr").toLowerCase(Locale.getDefault()));
					    rec.put("descrFull", xpp.getAttributeValue(null, "descrFull"));
					    rec.put("quant_1", xpp.getAttributeValue(null, "base_ed_descr"));
					    rec.put("quant_2", xpp.getAttributeValue(null, "pack_ed_descr"));
					    rec.put("edizm_1_id", xpp.getAttributeValue(null, "base_ed_id"));
					    rec.put("edizm_2_id", xpp.getAttributeValue(null, "pack_ed_id"));
					    rec.put("quant_k_1", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "base_ed_k"), "0.0")));
					    rec.put("quant_k_2", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "pack_ed_k"), "0.0")));
					    // Prices and image fields are reset to zero or empty on every import of a
					    // record.
					    rec.put("opt_price", 0.0);
					    rec.put("m_opt_price", 0.0);
					    rec.put("rozn_price", 0.0);
					    rec.put("incom_price", 0.0);
					    rec.put("IsInPrice", Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "IsInPrice"), "0")));
					    rec.put("flagWithoutDiscont", Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "edit_price"), "0")));
					    rec.put("weight_k_1", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "weight"), "0.0")));
					    rec.put("weight_k_2", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "weight_pack"), "0.0")));
					    rec.put("min_quantity", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "min_quantity"), "0.0")));
					    rec.put("multiplicity", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "k_quantity"), "0.0")));
					    rec.put("required_sales", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "required_sales"), "0.0")));
					    rec.put("flags", Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "flags"), "0")));
					    // -1 is the default when these attributes are absent, not 0.
					    rec.put("order_for_sorting", Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "order_for_sorting"), "-1")));
					    rec.put("group_of_analogs", Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "group_of_analogs"), "-1")));
					    rec.put("nomenclature_color", Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "color"), "0")));
					    rec.put("image_file", "");
					    rec.put("image_file_checksum", 0);
					    rec.put("image_width", 0);
					    rec.put("image_height", 0);
					    rec.put("image_file_size", 0);
					    
					    if ((recs_count%recs_to_insert) == 0) {
						    cr.bulkInsert(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, recs);
						    recs_count = 0;
					    }
		    	    	 
	     	    	} else {
	     	    		mode = ParseMode.E_MODE_UNKNOWN;
	     	    	}
	     	       break;
	     	    case XmlPullParser.END_TAG:
	     	    	// Flushes the partial last batch and records the version only when the root
	     	    	// element closes, as in importEquipmentRests.
	     	    	if (mode == ParseMode.E_MODE_NOMENCLATURE) {
	     	    		if (recs_count > 0) {
	     	    			ContentValues [] recs_ = new ContentValues[recs_count];
	     	    			for (int i = 0; i < recs_count; ++i) {
	     	    				recs_[i] = recs[i];
	     	    			}
						    cr.bulkInsert(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, recs_);
	     	    		}
	     	    		
					    ContentValues rec = new ContentValues();
					    rec.clear();
					    rec.put("param", "NOMENCLATURE");
					    rec.put("ver", db.nomenclatureVersion);
					    cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, rec);
	     	    	}
	     	    	if (prev_mode.size() == 0) {
	     	    		return new LoadResult(true, ParseMode.E_MODE_NOMENCLATURE, context.getString(R.string.message_nomenclature_loaded));
	     	    	}
     	    		mode = prev_mode.get(prev_mode.size()-1);
     	    		prev_mode.remove(prev_mode.size()-1);
		     	break;
	     	    case XmlPullParser.TEXT:
	     	       // Do nothing
	     	       break;
	     	}
	    }
	}
	
	/**
	 * Writes pending cash payments in the text format and adds their uids to paymentUids. Returns
	 * true only if at least one payment was written. Unlike orders, there is no dont_need_send
	 * filter.
	 */
	static boolean writePendingPaymentsText(BufferedWriter writer, ContentResolver cr, MyDatabase db, ArrayList<UUID> paymentUids) throws IOException {
	    boolean found_payments = true;

		MyDatabase.CashPaymentRecord payRecord;

		// Each entry of cashPaymentVersions is written as its marker followed by
		// writeRecordHeader output.
		for (Map.Entry<UUID, Integer> entry : db.cashPaymentVersions.entrySet()) {
			writer.write("##EMPTYPAYMENTPDA##\r\n");
			
			writeRecordHeader(writer, entry.getKey(), entry.getValue());
		}
		
		Cursor payments = cr.query(MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI, new String [] { "_id" }, "(versionPDA_ack<>versionPDA or version<>version_ack) or state="+E_PAYMENT_STATE.E_PAYMENT_STATE_QUERY_CANCEL.getCode(), null, null);
		if (payments!= null) {
			int _id = payments.getColumnIndex ("_id");
			while (payments.moveToNext ()) {
				payRecord = new MyDatabase.CashPaymentRecord();
				
				if (loadCashPayment(cr, payRecord, payments.getLong(_id))) {
					if (found_payments) {
						found_payments = false;
					}
					
					writer.write("##PAYMENTPDA##\r\n");
					writer.write(String.format("%d\r\n", 0));
					
					writer.write(String.format("%d\r\n", AppState.getInstance().config.formatVersion));
					
					writePaymentRecordText(writer, payRecord, true);
					paymentUids.add(payRecord.uid);
				}
			}
			
			payments.close();
		}
		
		return !found_payments;
	}

  /**
   * Looks up the price rule for an item or its nearest ancestor in the nomenclature tree. Returns
   * null when the curator has no rules at all, or when no rule is found up to the root.
   */
  static MyDatabase.CuratorPriceRecord findPriceRule2(ContentResolver cr, MyDatabase.MyID curatorId,
                                                      MyDatabase.MyID nomenclatureId) {//поиск цены в "точности" и выше по иерархии
    // Rules are keyed by nomenclature id string, so a later row with the same id replaces an
    // earlier one.
    Map<String, MyDatabase.CuratorPriceRecord> priceRules = new HashMap<>();
    //load rules
    {
      MyDatabase.CuratorPriceRecord r;
      Cursor c = cr.query(MTradeContentProvider.CURATORS_PRICE_CONTENT_URI, new String[]{"nomenclature_id", "priceAdd", "priceProcent"},
              "curator_id=?", new String[]{curatorId.toString()}, null);
      final int column_nomenclature_id = c.getColumnIndex("nomenclature_id");
      final int column_priceAdd = c.getColumnIndex("priceAdd");
      final int column_priceProcent = c.getColumnIndex("priceProcent");
      while (c.moveToNext()) {
        r = new MyDatabase.CuratorPriceRecord();
        r.curatorId = curatorId;
        r.nomenclatureId = new MyDatabase.MyID(c.getString(column_nomenclature_id));
        r.priceAdd = c.getDouble(column_priceAdd);
        r.priceProcent = c.getDouble(column_priceProcent);
        priceRules.put(r.nomenclatureId.toString(),r);
      }
      c.close();
      if (priceRules.size() == 0) {
        return null;
      }
    }
    //find nearest price policy
    String nod = nomenclatureId.toString();
    // Every visited node is recorded so that a parent cycle in the table ends the walk instead of
    // looping forever.
    ArrayList<String> nodesRecursionDetect = new ArrayList<String>();
    while (true) {
      if( priceRules.containsKey(nod) ) return priceRules.get(nod);
      nodesRecursionDetect.add(nod);
      {
        Cursor c = cr.query(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, new String[]{"parent_id"}, "id=?",
                new String[]{nod}, null);
        // If the node has no row, nod stays unchanged, so the check below finds it already visited
        // and the loop stops. A root whose parent id matches no row ends the same way one step
        // later.
        if (c.moveToFirst()) {
          nod = c.getString(0);
        }
        c.close();
      }
      if ( nodesRecursionDetect.contains(nod) ) break; // table corrupt
    }
    return null;
  }




  /**
   * Merges order updates into orders that already exist locally. An order that is not found
   * locally only has its version recorded. The modes stack pushes on each start tag and pops on
   * each end tag. Parsing stops at the end tag that closes the element the parser was on when
   * called.
   */
  static LoadResult parseOrders(Context context,
                                MyDatabase db,
                                XmlPullParser xml,
                                ArrayList<UUID> hot_updated_orders) throws IOException, XmlPullParserException {

    ContentResolver cr = context.getContentResolver();
    List<ParseMode> modes = new ArrayList<>();
    ParseMode mode = ParseMode.E_MODE_ORDERS_M;
    MyDatabase.OrderRecord record = new MyDatabase.OrderRecord();
    MyDatabase.OrderLine line = new MyDatabase.OrderLine();
    boolean in_document = false;
    String attr;

    int exch_version = Integer.parseInt(StringUtils.orDefault(xml.getAttributeValue(null, "system_ver"), "0"));

  mainloop:
    while (true) {
      final int event = xml.next();
      if (event == XmlPullParser.START_TAG) {
        modes.add(mode);
        String name = xml.getName();
        if (mode == ParseMode.E_MODE_ORDERS_M && name.equals("OrderM")) {
          mode = ParseMode.E_MODE_ORDERS_M_RECORD;
          in_document = false;
          // Braces are stripped because UUID.fromString accepts only the bare form. A missing
          // order_uid attribute throws.
          record.uid = UUID.fromString(xml.getAttributeValue(null, "order_uid").replace("{","").replace("}",""));
          {
            // Editing backups are ignored. If several rows share the uid, only the newest by
            // datedoc is merged.
            Cursor c2 = cr.query(MTradeContentProvider.ORDERS_CONTENT_URI, new String[]{"_id"}, "uid=? and editing_backup=0",
                    new String[]{record.uid.toString()}, "datedoc desc");
            if (c2.moveToNext()) {
              if( loadOrder(cr, record, c2.getLong(0)) ) {
                in_document = true;
                // The old quantity is kept in previousQuantity and quantity is reset to 0. Zero
                // marks a line not yet matched by an incoming Line. Lines the XML never matches
                // are saved with quantity 0.
                for (MyDatabase.OrderLine l : record.lines)
                {
                  l.previousQuantity = l.quantity;
                  l.quantity = 0;
                }
              }
            }
            c2.close();
          }
          record.id = new MyDatabase.MyID(xml.getAttributeValue(null, "order_id"));
          record.numdoc = xml.getAttributeValue(null, "numdoc");
          if ( xml.getAttributeValue(null, "datedoc")!=null ) record.datedoc = xml.getAttributeValue(null, "datedoc");
          if ( xml.getAttributeValue(null, "shipping_date")!=null ) record.shipping_date = xml.getAttributeValue(null, "shipping_date");
          record.version = Integer.parseInt(xml.getAttributeValue(null, "version"));
          record.versionPDA = Integer.parseInt(xml.getAttributeValue(null, "versionPDA"));
          record.version_ack = Integer.parseInt(xml.getAttributeValue(null, "version_ack"));
          record.versionPDA_ack = Integer.parseInt(xml.getAttributeValue(null, "versionPDA_ack"));
          record.sumShipping = Double.parseDouble(xml.getAttributeValue(null, "sumShipping"));
          final int flags = Integer.parseInt(xml.getAttributeValue(null, "flags"));
          // бит 4 - заказ закрыт не полностью
          record.closed_not_full = (flags & 4) != 0 ? 1 : 0;
          attr = xml.getAttributeValue(null, "state");
          record.state = E_ORDER_STATE.E_ORDER_STATE_CREATED;
          // Any state text not listed here, including an empty one, becomes E_ORDER_STATE_UNKNOWN.
          // A missing state attribute throws.
          if (attr.equals(MyDatabase.getOrderStateDescription(E_ORDER_STATE.E_ORDER_STATE_LOADED,null))) {
            record.state = E_ORDER_STATE.E_ORDER_STATE_LOADED;
          } else if (attr.equals(MyDatabase.getOrderStateDescription(E_ORDER_STATE.E_ORDER_STATE_ACKNOWLEDGED,null))) {
            record.state = E_ORDER_STATE.E_ORDER_STATE_ACKNOWLEDGED;
          } else if (attr.equals(MyDatabase.getOrderStateDescription(E_ORDER_STATE.E_ORDER_STATE_COMPLETED,null))) {
            record.state = E_ORDER_STATE.E_ORDER_STATE_COMPLETED;
          } else if (attr.equals(MyDatabase.getOrderStateDescription(E_ORDER_STATE.E_ORDER_STATE_QUERY_CANCEL,null))) {
            record.state = E_ORDER_STATE.E_ORDER_STATE_QUERY_CANCEL;
          } else if (attr.equals(MyDatabase.getOrderStateDescription(E_ORDER_STATE.E_ORDER_STATE_CANCELED,null))) {
            record.state = E_ORDER_STATE.E_ORDER_STATE_CANCELED;
          } else if (attr.equals(MyDatabase.getOrderStateDescription(E_ORDER_STATE.E_ORDER_STATE_WAITING_AGREEMENT,null))) {
            record.state = E_ORDER_STATE.E_ORDER_STATE_WAITING_AGREEMENT;
          } else {
            record.state = E_ORDER_STATE.E_ORDER_STATE_UNKNOWN;
          }
          record.comment_closing = StringUtils.orDefault(xml.getAttributeValue(null, "comment_closing"), "");
          record.comment_payment = StringUtils.orDefault(xml.getAttributeValue(null, "comment_payment"), "");
          record.agreement_id = new MyDatabase.MyID(xml.getAttributeValue(null, "agreement_id"));
          // agreement30_id is optional. This fixed id is used when it is absent.
          String s = StringUtils.orDefault(xml.getAttributeValue(null, "agreement30_id"), "     0   ");
          record.agreement30_id = new MyDatabase.MyID(s);
          record.distr_point_id = new MyDatabase.MyID(xml.getAttributeValue(null, "distr_point_id"));
        } else if (mode == ParseMode.E_MODE_ORDERS_M_RECORD && name.equals("Line")) {
          mode = ParseMode.E_MODE_ORDERS_M_LINE;
          MyDatabase.OrderLine rl1 = null;
          boolean found;
          MyDatabase.OrderLine rl_not_changed = null;
          MyDatabase.OrderLine rl_changed = null;
          line.nomenclatureId = new MyDatabase.MyID(xml.getAttributeValue(null, "nomenclature_id"));
          line.commentInLine = "";
          {
            Cursor c2 = cr.query(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, new String[]{"descr", "weight_k_1", "flags"},
                    "id=?",
                    new String[]{line.nomenclatureId.toString()}, null);
            if (c2.moveToFirst()) {
              line.nomenclDescr = c2.getString(0);
              line.weight = c2.getDouble(1);
              line.flags = c2.getInt(2);
            } else {
              line.nomenclDescr = "";
              line.weight = 1;
              line.flags = 0;
            }
            c2.close();
          }
          line.quantity = Double.parseDouble(xml.getAttributeValue(null, "quantity"));
          line.quantityRequested = 0;
          // The attribute k is the unit factor. Quantities are compared in base units, as
          // quantity*factor, so a change of unit alone still matches.
          line.coefficient = Double.parseDouble(xml.getAttributeValue(null, "k"));
          line.ed = xml.getAttributeValue(null, "ed_descr");
          line.total = Double.parseDouble(xml.getAttributeValue(null, "sum"));
          line.price = Double.parseDouble(xml.getAttributeValue(null, "price"));
          line.discount = Double.parseDouble(StringUtils.orDefault(xml.getAttributeValue(null, "discount"), "0.0"));
          //строку добавить как новую или обновить существующую
          for (MyDatabase.OrderLine l1 : record.lines) {
            if( !l1.nomenclatureId.equals(line.nomenclatureId) ) continue;
            if( rl_not_changed!=null ) continue; //уже найдена на предыдущем шаге цикла строка с тем же количеством
            found = Math.abs(l1.previousQuantity*l1.coefficient - line.quantity*line.coefficient)<0.0001 && l1.quantity==0;
            if( !found ) {
              rl_changed = l1;
              continue;
            }
            rl_not_changed = l1;
            if( l1.total==line.total ) {
              rl1 = l1;
              break;
            }
          }
          if(rl1!=null) { //по сумме
            // The quantity and sum match, so the stored line keeps its old price, unit and
            // description.
            rl1.quantity = rl1.previousQuantity;
          }
        else if(rl_not_changed!=null) { //найден неизменненный
              rl_not_changed.quantity = line.quantity;
              rl_not_changed.price = line.price;
              rl_not_changed.total = line.total;
              rl_not_changed.discount = line.discount;
              if( Math.abs(rl_not_changed.coefficient-line.coefficient)>0.0001 && line.coefficient>0.0001 )
                rl_not_changed.quantityRequested = Math.floor(rl_not_changed.quantityRequested*rl_not_changed.coefficient/line.coefficient*100+0.000001)/100;
              rl_not_changed.coefficient = line.coefficient;
              rl_not_changed.ed = line.ed;
              rl_not_changed.nomenclDescr = line.nomenclDescr;
              rl_not_changed.weight = line.weight;
        }
        else if( rl_changed!=null ) { //свободный
              // A non-matching line is reused only while it is still unmatched (quantity 0).
              // Otherwise the incoming line is appended as new.
              if(rl_changed.quantity==0) {
                if( Math.abs(rl_changed.coefficient-line.coefficient)>0.0001 && line.coefficient>0.0001 ) { //была единица "уп", стала "шт"
                  // quantityRequested is rescaled to the new unit and floored to cents. For example, quantityRequested
                  // 10.00 with old coefficient 6 and new coefficient 1 gives 60.00. The 0.000001 offset
                  // stops a value like 59.9999999 from flooring to 59.99.
                  rl_changed.quantityRequested = Math.floor(rl_changed.quantityRequested*rl_changed.coefficient/line.coefficient*100+0.000001)/100;
                }
          rl_changed.quantity = line.quantity;
          rl_changed.price = line.price;
          rl_changed.total = line.total;
          rl_changed.discount = line.discount;
          rl_changed.coefficient = line.coefficient;
          rl_changed.ed = line.ed;
          rl_changed.nomenclDescr = line.nomenclDescr;
          rl_changed.weight = line.weight;
        }
        else record.lines.add(line.clone());
        }
        else record.lines.add(line.clone()); //если не совпало ни одно условие
        } else mode = ParseMode.E_MODE_UNKNOWN;

      } else if(event == XmlPullParser.END_TAG) {
        if(mode == ParseMode.E_MODE_ORDERS_M_RECORD ) {
          if (in_document) {
            // Totals are recomputed only after all lines are merged, so they include reused and
            // appended lines.
            record.sumDoc = record.GetOrderSum(null, false);
            record.weightDoc = calcOrderWeight(cr, record, null, false);
            record.dont_need_send = 0;

            saveOrder(cr, record,0, 0);
            hot_updated_orders.add(record.uid);
          } else { //сохраняем версию, если заказ не пришел (понадобится при отправке)
            db.orderVersions.put(record.uid, record.version);
          }
        }
        // An empty stack means this end tag closes the element the parser was on when the method
        // was called.
        if(modes.size()==0) break mainloop;
        mode = modes.get(modes.size()-1);
        modes.remove(modes.size() - 1);
      }
    }
    return new LoadResult(true,ParseMode.E_MODE_ORDERS_M, context.getString(R.string.message_orders_updates_loaded));
  }







  /**
   * Writes empty-payment entries first, then every payment whose versions are unacknowledged or
   * whose state is query-cancel. Returns true only if at least one payment record was written;
   * empty entries alone give false.
   */
  static boolean writePayments(OutputStream stream,
                               ContentResolver cr,
                               MyDatabase db,
                               ArrayList<UUID> hot_updated_documents) throws IOException {

    XmlSerializer serializer = Xml.newSerializer();
    serializer.setOutput(stream, "UTF-8");
    serializer.startDocument(null, Boolean.valueOf(true));
    serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

    serializer.startTag(null, "Payments");
    for( Map.Entry<UUID,Integer> pair : db.cashPaymentVersions.entrySet() ) {
      writeEmptyPayment(serializer, pair.getKey(), pair.getValue());
    }
    boolean nothing = true;

    AppState.getInstance();

    MyDatabase.CashPaymentRecord record;
    {
      Cursor c = cr.query(MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI, new String[]{"_id"},
              "(versionPDA_ack<>versionPDA or version<>version_ack) or state=" +
                      E_PAYMENT_STATE.E_PAYMENT_STATE_QUERY_CANCEL.getCode(), null, null);
      if(c !=null ) {
        final int column_id = c.getColumnIndex("_id");
        while (c.moveToNext()) {
          record = new MyDatabase.CashPaymentRecord();
          if (loadCashPayment(cr, record, c.getLong(column_id))) {
            if (nothing) {
              nothing = false;
            }
            writePaymentRecordXml(serializer, record, true);
            hot_updated_documents.add(record.uid);
          }
        }
        c.close();
      }
    }

    serializer.endTag(null, "Payments");
    serializer.endDocument();
    serializer.flush();
    return !nothing;
  }

  /**
   * If line is null, sums all lines. If one is true, sums every line except line. If one is false,
   * sums only line. Each line is floored to thousandths before summing. For example, factor 1,
   * quantity 3 and weight 0.3333 give 999.9, floored to 999, which returns 0.999.
   */
  public static double calcOrderWeight(ContentResolver cr, MyDatabase.OrderRecord record, MyDatabase.OrderLine line, boolean one) {
    double res = 0;
    for (final MyDatabase.OrderLine l : record.lines) {
      if (line!=null && (((line==l) && one) || ((line!=l) && !one)) ) continue;
      res += Math.floor(l.coefficient*l.quantity*l.weight*1000+0.000001);
    }
    return res/1000;
  }


  static LoadResult parseOrganizations(Context context, MyDatabase db, XmlPullParser xml, boolean fRemainInTransitionPost211205) throws IOException, XmlPullParserException {

    ContentResolver cr = context.getContentResolver();
    List<ParseMode> modes = new ArrayList<>();
    ParseMode mode = ParseMode.E_MODE_ORGANIZATIONS;

    // In this mode, ver holds the version. A non-negative ver not newer than the stored one skips
    // the load and leaves the XML unread. A negative ver means a full reload at version -ver. A
    // positive, newer ver means an incremental update.
    if( fRemainInTransitionPost211205 ) {
      int q = Integer.parseInt(xml.getAttributeValue(null, "ver"));
      if( db.organizationsVersion>=q && q>=0) return new LoadResult(false);
      if( q<0 ) {
        fRemainInTransitionPost211205 = false;
        db.organizationsVersion = -q;
        cr.delete(MTradeContentProvider.ORGANIZATIONS_CONTENT_URI, null, null); // таблица очищается полностью и перезаписывается
      }
      else db.organizationsVersion = q;
    }
    else {
      cr.delete(MTradeContentProvider.ORGANIZATIONS_CONTENT_URI, null, null); // таблица очищается полностью и перезаписывается
      int q = Integer.parseInt(xml.getAttributeValue(null, "ver"));
      db.organizationsVersion = q;
    }

    int exch_version = Integer.parseInt(StringUtils.orDefault(xml.getAttributeValue(null, "system_ver"), "0"));

  mainloop:
    while(true) {
      final int event = xml.next();
      if (event == XmlPullParser.START_TAG) {
        modes.add(mode);
        String name = xml.getName();
        if (mode == ParseMode.E_MODE_ORGANIZATIONS && name.equals("OrganizationToDelete")) {
          mode = ParseMode.E_MODE_ORGANIZATION_TO_DELETE;
          // Deletions apply only in incremental mode. In a full reload the table has already been
          // emptied.
          if( fRemainInTransitionPost211205 ) {
            cr.delete(MTradeContentProvider.ORGANIZATIONS_CONTENT_URI, "id=?",
                  new String[]{ xml.getAttributeValue(null, "organization_id") } );
          }
        } else if (mode == ParseMode.E_MODE_ORGANIZATIONS && name.equals("OrganizationRecord")) {
          mode = ParseMode.E_MODE_ORGANIZATION_RECORD;
          ContentValues v = new ContentValues();
          v.clear();
          v.put("id",xml.getAttributeValue(null, "organization_id"));
          v.put("code",xml.getAttributeValue(null, "code"));
          v.put("descr",xml.getAttributeValue(null, "descr"));
          cr.insert(MTradeContentProvider.ORGANIZATIONS_CONTENT_URI, v);
        } else mode = ParseMode.E_MODE_UNKNOWN;

      } else if(event == XmlPullParser.END_TAG) {
        // Mode is the root mode only at the root's own end tag, so the version row is written
        // once, after all records.
        if(mode == ParseMode.E_MODE_ORGANIZATIONS ) { //сохраняем версию справочника, взятую из разобранного XML

          ContentValues v = new ContentValues();
          v.clear();
          v.put("param", "ORGANIZATIONS");
          v.put("ver", Integer.valueOf(db.organizationsVersion));
          cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, v);

        }
        if(modes.size()==0) break mainloop;
        mode = modes.get(modes.size()-1);
        modes.remove(modes.size() - 1);
      }
    }
    return new LoadResult(true,ParseMode.E_MODE_ORGANIZATIONS, context.getString(R.string.message_organizations_loaded));
  }






























  /**
   * Writes the text exchange format. Each refund gets a marker line, then 0, then the exchange
   * format code, then the refund body.
   */
  static boolean writeRefunds(BufferedWriter f,
                               ContentResolver cr,
                               MyDatabase db,
                               ArrayList<UUID> hot_updated_documents) throws IOException {

    for( Map.Entry<UUID,Integer> pair : db.refundVersions.entrySet() ) {
      f.write( "##EMPTYREFUNDPDA##\r\n" );
      writeRecordHeader(f, pair.getKey(), pair.getValue());
    }
    boolean nothing = true;

    AppState as = AppState.getInstance();

    MyDatabase.RefundRecord record;
    {
      // "and" binds tighter than "or", so refunds in query-cancel state are sent even when
      // dont_need_send is set.
      Cursor c = cr.query(MTradeContentProvider.REFUNDS_CONTENT_URI, new String[]{"_id"},
              "(versionPDA_ack<>versionPDA or version<>version_ack) and dont_need_send=0 or state=" +
                      E_REFUND_STATE.E_REFUND_STATE_QUERY_CANCEL.getCode(), null, null);
      if(c !=null ) {
        final int column_id = c.getColumnIndex("_id");
        while (c.moveToNext()) {
          record = new MyDatabase.RefundRecord();
          if (loadRefund(cr, record, c.getLong(column_id))) {
            if (nothing) {
              nothing = false;
            }
            f.write( "##REFUNDPDA##\r\n" );
            f.write( String.format("%d\r\n",0) );
            f.write( String.format("%d\r\n", as.config.formatVersion) );
            // The extended refund layout is used if either config flag is set.
            if( as.config.extendedRefunds || as.config.extendedRefundsForced ) writeRefund(f, record, true, true);
            else writeRefund(f, record, true, false);
            hot_updated_documents.add(record.uid);
          }
        }
        c.close();
      }
    }

    return !nothing;
  }

  /**
   * Same line selection and thousandths flooring as calcOrderWeight.
   */
  public static double calcRefundWeight(ContentResolver cr, MyDatabase.RefundRecord record, MyDatabase.RefundLineRecord line, boolean one) {
    double res = 0;
    for (final MyDatabase.RefundLineRecord l : record.lines) {
      if (line!=null && (((line==l) && one) || ((line!=l) && !one)) ) continue;
      res += Math.floor(l.coefficient*l.quantity*l.weight*1000+0.000001);
    }
    return res/1000;
  }


	
	/**
	 * Reads PaymentRecord elements under the current root. A payment already in the database is
	 * overwritten and its uid is added to loaded_uids. A payment not in the database is only
	 * listed in db.cashPaymentVersions with its version. Returns at the root's end tag.
	 */
	static LoadResult loadPayments(Context context,MyDatabase db,XmlPullParser xpp,ArrayList<UUID> loaded_uids) throws IOException, XmlPullParserException 
	{
		ContentResolver cr = context.getContentResolver();			
		ArrayList<ParseMode> stack=new ArrayList<ParseMode>();
		ParseMode mode=ParseMode.E_MODE_PAYMENTS_M;
		MyDatabase.CashPaymentRecord cp = new MyDatabase.CashPaymentRecord();
		Cursor cursor;
		boolean rec_saved=false;
		
		// A missing system_ver counts as "0". A non-numeric one aborts the load with
		// NumberFormatException.
		Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null,"system_ver"),"0"));
		Uri uri;
		
		 // Each start tag pushes the current mode and each end tag pops it. An end tag arriving
		 // with an empty stack therefore closes the root element the parser started on, which is
		 // what ends the loop.
		 while (true) {
			int eventType = xpp.next();
			
			if (eventType==XmlPullParser.START_TAG)
			{ 
				stack.add(mode);
				
				String el_name = xpp.getName();
				
				if (mode==ParseMode.E_MODE_PAYMENTS_M && el_name.equals("PaymentRecord"))
				{
					// Документ сохраняется, только если он уже есть в базе, иначе он попадает в список требуемых
					rec_saved=false;
					mode=ParseMode.E_MODE_PAYMENTS_M_RECORD;
					// Braces are stripped so that both "{uuid}" and bare "uuid" forms pass
					// UUID.fromString. A missing payment_uid throws.
					cp.uid=UUID.fromString(xpp.getAttributeValue(null,"payment_uid").replace("{","").replace("}","")); 
					uri=MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI;
					// If several rows share the uid, the one with the latest datedoc is loaded.
					// Its stored values form the base that the attributes below overwrite.
					cursor=cr.query(uri,new String[]{"_id"},"uid=?",new String[]{cp.uid.toString()},"datedoc desc");
					if (cursor.moveToNext()) {
						rec_saved=DataExchange.loadCashPayment(cr,cp,cursor.getLong(0));					
					}
					cursor.close();
					
					cp.id=new MyDatabase.MyID(xpp.getAttributeValue(null,"payment_id"));
					cp.numdoc=xpp.getAttributeValue(null,"numdoc");
					String dd=xpp.getAttributeValue(null,"datedoc");
					// A datedoc of any length other than 14 is ignored, and cp keeps the datedoc
					// it already holds.
					if(dd.length()==14)	cp.datedoc=dd;
					cp.version=Integer.parseInt(xpp.getAttributeValue(null,"version"));
					cp.versionPDA=Integer.parseInt(xpp.getAttributeValue(null,"versionPDA"));
					cp.versionAck=Integer.parseInt(xpp.getAttributeValue(null,"version_ack"));
					cp.versionPDAAck=Integer.parseInt(xpp.getAttributeValue(null,"versionPDA_ack"));
					String s=xpp.getAttributeValue(null,"state");
					cp.state=E_PAYMENT_STATE.E_PAYMENT_STATE_CREATED;
					// A state name that matches none of these ends as UNKNOWN. A missing state
					// attribute throws.
					if (s.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_LOADED,null)))
						cp.state=E_PAYMENT_STATE.E_PAYMENT_STATE_LOADED;
					else if (s.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_ACKNOWLEDGED,null)))
						cp.state=E_PAYMENT_STATE.E_PAYMENT_STATE_ACKNOWLEDGED;
					else if (s.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_COMPLETED,null)))
						cp.state=E_PAYMENT_STATE.E_PAYMENT_STATE_COMPLETED;
					else if (s.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_QUERY_CANCEL,null)))
						cp.state=E_PAYMENT_STATE.E_PAYMENT_STATE_QUERY_CANCEL;
					// Отмена поступления
					else if (s.equals(MyDatabase.getPaymentStateString(E_PAYMENT_STATE.E_PAYMENT_STATE_CANCELED,null)))
						cp.state=E_PAYMENT_STATE.E_PAYMENT_STATE_CANCELED;
					else
						cp.state=E_PAYMENT_STATE.E_PAYMENT_STATE_UNKNOWN;
					cp.comment=StringUtils.orDefault(xpp.getAttributeValue(null,"comment"),"");
					cp.commentClosing=StringUtils.orDefault(xpp.getAttributeValue(null,"comment_closing"),"");
					cp.clientId=new MyDatabase.MyID(xpp.getAttributeValue(null,"client_id"));
					cp.agreementId=new MyDatabase.MyID(xpp.getAttributeValue(null,"agreement_id"));
					cp.managerId=new MyDatabase.MyID(xpp.getAttributeValue(null,"manager_id"));
					cp.sumDoc=Double.parseDouble(xpp.getAttributeValue(null,"sumDoc"));

					cp.stuffManagerName=xpp.getAttributeValue(null,"stuff_manager_name");
					cp.stuffOrganizationName=xpp.getAttributeValue(null,"stuff_organization_name");

					// A missing vicarious_power_id becomes the padded zero id "     0   ", the
					// same id loadAgents uses for its placeholder row.
					cp.vicariousPowerId=new MyDatabase.MyID(StringUtils.orDefault(xpp.getAttributeValue(null,"vicarious_power_id"),"     0   "));
					cp.vicariousPowerDescr=StringUtils.orDefault(xpp.getAttributeValue(null,"vicarious_power_descr"),"");
				}
				else
					mode=ParseMode.E_MODE_UNKNOWN;
			} 
			else if (eventType==XmlPullParser.END_TAG)
			{
				// Only the PaymentRecord's own end tag arrives in this mode. Nested elements
				// switch to UNKNOWN and restore RECORD only after their end tag, so each record is
				// saved or listed once.
				if (mode==ParseMode.E_MODE_PAYMENTS_M_RECORD) {
					if (rec_saved) {
						DataExchange.saveCashPayment(cr, db, cp, 0);
						loaded_uids.add(cp.uid);
					} else {
						db.cashPaymentVersions.put(cp.uid, cp.version);
					}
				}
	
				if (stack.size()==0)
				{
					return new LoadResult(true, ParseMode.E_MODE_PAYMENTS_M, context.getString(R.string.message_payments_updates_loaded));
				}
				
				
				mode=stack.get(stack.size()-1);
				stack.remove(stack.size()-1);
		     	}
		}
		
	}
	
	/**
	 * Writes a Refunds document. Returns true only if at least one real refund was written.
	 * Placeholder entries alone still return false.
	 */
	static boolean writeRefunds(OutputStream outputStream,ContentResolver cr,MyDatabase db,ArrayList<UUID> saved) throws IOException 
	{
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(outputStream, "UTF-8");
		serializer.startDocument(null, Boolean.valueOf(true));
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		serializer.startTag(null, "Refunds");
		
		boolean empty=true;
		
		// Refunds the server asked for but the device does not hold go out first as empty entries
		// carrying the requested version.
		for (Map.Entry<UUID, Integer> entry : db.refundVersions.entrySet()) {
			writeEmptyRefundXml(serializer, entry.getKey(), entry.getValue());  			
		}
		

		AppState appState=AppState.getInstance();
		// Выбираем возвраты, которые нужно отправить
		Cursor c=cr.query(MTradeContentProvider.REFUNDS_CONTENT_URI,new String[] {"_id"},  "(versionPDA_ack<>versionPDA or version<>version_ack) and dont_need_send=0 or state="+E_REFUND_STATE.E_REFUND_STATE_QUERY_CANCEL.getCode(), null, null);
		if (c!=null) {
			int id_col=c.getColumnIndex("_id");
				
			while(c.moveToNext()) {
				MyDatabase.RefundRecord r=new MyDatabase.RefundRecord();
				
				// A row that fails to load is skipped and is not added to saved.
				if (DataExchange.loadRefund(cr, r, c.getLong(id_col))) {
					empty=false;
					
					if (appState.config.extendedRefunds || appState.config.extendedRefundsForced) {
						DataExchange.serializeRefund(serializer, r, true, true);
					} else {					
						DataExchange.serializeRefund(serializer, r, true, false);
					}
										
					saved.add(r.uid);
				}
			}
			
			c.close();
		}
		
		
		serializer.endTag(null, "Refunds");
		serializer.endDocument();
		serializer.flush();
		
		return !empty;

	}

	/**
	 * Line format: a version line, one more integer line, then records that each start with "@@@"
	 * followed by id, code and descr lines. A negative version forces a full reload, and its
	 * absolute value is stored. Always returns true.
	 */
	static boolean loadAgents(ContentResolver cr,MyDatabase db,String data,boolean is_incremental) {
		if (!is_incremental) {
			cr.delete(MTradeContentProvider.AGENTS_URI, null, null);
		}
		
		String s;
		int column=-109;
		boolean load_ok=true;
		MyDatabase.AgentRecord clt=new MyDatabase.AgentRecord();

		for (String r: data.split("\n")) {			
			if (load_ok) {
				s=r.replace("\r", "");
				// Blank lines are skipped only before the version line. Later blank lines count as
				// field values.
				if (s.isEmpty() && column==-109) 
					continue;
				
				if (s.equals("@@@")) {
					// A record is inserted only if all three fields were read. Shorter records are
					// dropped, and extra lines only advance column.
					if (column>=3) {
						ContentValues values = new ContentValues();
						
						values.put("id", clt.id.value);
						values.put("code", clt.code);
						values.put("descr", clt.descr);
						cr.insert(MTradeContentProvider.AGENTS_URI, values);
					}
					column=0;
					continue;
				}										
				
				switch(column) {
				case -109:
					// Проверяем версию, если это обновление
					int agents_ver=Integer.parseInt(s);
					
					if (is_incremental) {
						if (db.agentsVersion>=agents_ver && agents_ver>=0) {
							load_ok=false;
							// This break leaves only the switch. column still advances, and the
							// loop stops on the next line.
							break;
						}
						else
							if (agents_ver<0) {
								db.agentsVersion=-agents_ver;
								cr.delete(MTradeContentProvider.AGENTS_URI, null, null);
								is_incremental=false;
							}
							else {
								db.agentsVersion=agents_ver;
							}
					}
					else {
						db.agentsVersion=agents_ver;
					}										
				break;

				// Must be an integer, or the parse throws. Its value is not kept.
				case -108:
					Integer.parseInt(s);
				break;
				
				case 0:	
					clt.id=new MyDatabase.MyID(s);
				break;
				
				case 1:
					clt.code=new String(s);
				break;
					
				case 2:
					clt.descr=new String(s);
				break;
				
				}		
				
				column++;						
				
			}
			else {
				break;
			}
		}

		// Flushes the last record, since no "@@@" follows it. After a skipped update column is
		// still negative, so nothing is inserted.
		if (column>=3) {
			ContentValues values = new ContentValues();
			
			values.put("id", clt.id.value);
			values.put("code", clt.code);
			values.put("descr", clt.descr);
			cr.insert(MTradeContentProvider.AGENTS_URI, values);
		}
		
		// Добавляем заглушку
		Uri u = MTradeContentProvider.AGENTS_URI;
		// Makes sure a row with the padded zero id exists after every load, including after a full
		// delete.
		Cursor cagent=cr.query(u,new String[]{"_id"},"id=?",new String[]{"     0   "},null);
		if (!cagent.moveToFirst()) {
			ContentValues values_dummy_agent = new ContentValues();
			values_dummy_agent.put("id", "     0   "); 
			values_dummy_agent.put("code", "");
			values_dummy_agent.put("descr", "<1C>");
			cr.insert(u, values_dummy_agent); 		
		}
		cagent.close();		
		
		// Runs even when the data was skipped as not newer, and then records the unchanged
		// version.
		ContentValues values2 = new ContentValues();
		values2.put("param", "AGENTS");
		values2.put("ver", db.agentsVersion);
		cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, values2);
		
		return true;
	}	
	
	/**
	 * Loads price types from the current root element. A non-diff load, or a diff with a negative
	 * ver, clears the table first. For example, ver="-7" sets priceTypesVersion to 7 and reloads
	 * everything.
	 */
	static LoadResult loadPriceTypes(Context context,MyDatabase db,XmlPullParser xpp,boolean is_diff) throws IOException, XmlPullParserException 
	{
		ContentResolver cr = context.getContentResolver();			
		ArrayList<ParseMode> stack=new ArrayList<ParseMode>();
		ParseMode mode=ParseMode.E_MODE_PRICE_TYPES;
		
		if (is_diff) {
			int ver=Integer.parseInt(xpp.getAttributeValue(null,"ver"));

			if (db.priceTypesVersion>=ver && ver>=0)
				return new LoadResult(false); // No newer version
			else
				if (ver<0) {
					db.priceTypesVersion=-ver;
					cr.delete(MTradeContentProvider.PRICETYPES_CONTENT_URI, null, null);
					is_diff=false;
				}
				else {
					db.priceTypesVersion=ver;
				}
		} else {
			cr.delete(MTradeContentProvider.PRICETYPES_CONTENT_URI, null, null);

			db.priceTypesVersion=Integer.parseInt(xpp.getAttributeValue(null,"ver"));
		}
		
		Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null,"system_ver"),"0"));

		while (true) {
			int eventType=xpp.next();

			if (eventType == XmlPullParser.START_TAG) 
			{
					stack.add(mode);
					
					String el_name=xpp.getName();	
					
					if (mode==ParseMode.E_MODE_PRICE_TYPES && el_name.equals("PriceTypeToDelete"))
					{
						mode=ParseMode.E_MODE_PRICE_TYPE_TO_DELETE;
						// Deletions apply only to a diff. A full load has already emptied the
						// table.
						if (is_diff)
							cr.delete(MTradeContentProvider.PRICETYPES_CONTENT_URI, "id=?", new String[] {xpp.getAttributeValue(null,"price_type_id")});
					}
					else if (mode==ParseMode.E_MODE_PRICE_TYPES && el_name.equals("PriceType"))
					{
						mode=ParseMode.E_MODE_PRICE_TYPE_RECORD;
						ContentValues values = new ContentValues();
						
						values.clear();
						values.put("id", xpp.getAttributeValue(null,"price_type_id"));
						values.put("isFolder", Integer.parseInt(xpp.getAttributeValue(null,"isFolder")));
						values.put("code", xpp.getAttributeValue(null,"code"));					
						values.put("descr", xpp.getAttributeValue(null,"descr"));
						cr.insert(MTradeContentProvider.PRICETYPES_CONTENT_URI, values);
					} else 
						mode=ParseMode.E_MODE_UNKNOWN;

				} 
				else if (eventType == XmlPullParser.END_TAG) {
					
					// Only the root's end tag leaves the mode at PRICE_TYPES, so the version is
					// written once, after all rows.
					if (mode==ParseMode.E_MODE_PRICE_TYPES)
					{						
						ContentValues values_sys = new ContentValues();
						values_sys.clear();
						values_sys.put("param", "PRICETYPES");
						values_sys.put("ver", db.priceTypesVersion);
						cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, values_sys);
					}
					
					if (stack.size()==0)
					{
						return new LoadResult(true, ParseMode.E_MODE_PRICE_TYPES, context.getString(R.string.message_price_types_loaded));
					}
					
					mode=stack.get(stack.size()-1);
					stack.remove(stack.size()-1);
			     	}
		}
	}
	
	/**
	 * Writes one Entry per map item, under the root SumShipping, with the value formatted as
	 * "%.2f". Returns false for an empty map.
	 */
	static boolean writeUidValues(OutputStream outputStream,Map<UUID,Double> m) throws IOException 
	{
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(outputStream, "UTF-8");
		serializer.startDocument(null, Boolean.valueOf(true));
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		
		boolean empty=true;
		serializer.startTag(null, "SumShipping");
		
		for (Map.Entry<UUID, Double> entry : m.entrySet()) {
			serializer.startTag(null, "Entry");												
			serializer.attribute(null, "uid",entry.getKey().toString());			
			serializer.attribute(null, "value",  FormatUtils.formatDouble(entry.getValue(), "%.2f"));
			serializer.endTag(null, "Entry");					
			empty=false;
		}
		serializer.endTag(null, "SumShipping");
		
		serializer.endDocument();
		serializer.flush();
		
		return !empty;						
	
	}
		
	/**
	 * Same line format as loadAgents, with up to eleven fields per record. In a diff, a line
	 * "@@@#<id>" deletes that agreement. Rows are inserted in batches of 300.
	 */
	static boolean loadAgreements(ContentResolver cr,MyDatabase db,String data,boolean is_diff) {
		ContentValues [] v = new ContentValues[300];

		if (!is_diff) {
			cr.delete(MTradeContentProvider.AGREEMENTS_CONTENT_URI, null, null);
		}
		
		MyDatabase.AgreementRow r=new MyDatabase.AgreementRow();
		String s;
		int column=-109;
		int i=0;
		boolean load_ok=true;

		for (String a: data.split("\n")) {			
			
			if (load_ok) {
				s=a.replace("\r", "");
				if (s.isEmpty() && column==-109) 
					continue;
				
				// A record is kept once id through sale_id (fields 0–5) were read. Credit terms,
				// organization, manager and flags are optional.
				if (s.equals("@@@")) {
					if (column>=6) {
						// Each "%" becomes the character "0", so "10%" is stored as "100".
						r.descr=r.descr.replace("%", "0"); // Remove % symbol

					    ContentValues values = new ContentValues();
						
						values.put("id", r.id.value);
						values.put("owner_id", r.ownerId.toString());
						values.put("code", r.code);
						values.put("descr", r.descr);
						values.put("price_type_id", r.priceTypeId.toString());
						values.put("kredit_days", r.kreditDays);
						values.put("kredit_sum", r.kreditSum);
						values.put("organization_id", r.organizationId.toString());			
						values.put("default_manager_id", r.defaultManagerId.toString());			
						values.put("sale_id", r.saleId.toString());
						values.put("flags", r.flags);
						
						v[i++] = values;
						
						if (i>=300) {
							cr.bulkInsert(MTradeContentProvider.AGREEMENTS_CONTENT_URI, v);
					    	i=0;
						}

					}
					column=0;
					continue;
				}										
				else if (is_diff && s.length()>4 && s.substring(0, 4).equals("@@@#")) {
					cr.delete(MTradeContentProvider.AGREEMENTS_CONTENT_URI, "id=?", new String[] {s.substring(4)});
					column=0;
					continue;
				}
				
				
				switch(column) {
				case -109:
					// Проверяем версию, если это обновление
					int agreements_ver=Integer.parseInt(s);
					
					if (is_diff) {
						if (db.agreementsVersion>=agreements_ver && agreements_ver>=0) {
							load_ok=false;
							break;
						}
						else
							if (agreements_ver<0) {
								db.agreementsVersion=-agreements_ver;
								cr.delete(MTradeContentProvider.AGREEMENTS_CONTENT_URI, null, null);
								is_diff=false;
							}
							else {
								db.agreementsVersion=agreements_ver;
							}
					}
					else {
						db.agreementsVersion=agreements_ver;
					}										
				break;

				case -108:
					Integer.parseInt(s);
				break;

				case 0:	
					r=new MyDatabase.AgreementRow();
					r.id=new MyDatabase.MyID(s);
					r.flags=0;
				break;
				
				case 1:
					r.ownerId=new MyDatabase.MyID(s);
				break;
					
				case 2:
					r.code=new String(s);
				break;
										
				case 3:
					r.descr=new String(s);
				break;
				
				case 4:
					r.priceTypeId=new MyDatabase.MyID(s);
				break;
				
				case 5:
					r.saleId=new MyDatabase.MyID(s);
				break;
				
				case 6:
					r.kreditDays=Integer.parseInt(s);
				break;
				
				case 7:
					r.kreditSum=Double.parseDouble(s);
					// Cleared here so a record that has credit terms but no organization line gets
					// an empty organization id.
					r.organizationId=new MyDatabase.MyID();
				break;
				
				case 8:					
					r.organizationId=new MyDatabase.MyID(s);
				break;
					
				case 9:					
					r.defaultManagerId=new MyDatabase.MyID(s);
				break;
				
				case 10:
					r.flags=Integer.parseInt(s);
				break;
				
				}		
				
				column++;						
				
			}
			else
				break;
		}
		
		if (column>=6) {
			r.descr=r.descr.replace("%", "0");

		    ContentValues values = new ContentValues();
			
			values.put("id", r.id.value);
			values.put("owner_id", r.ownerId.toString());
			values.put("code", r.code);
			values.put("descr", r.descr);
			values.put("price_type_id", r.priceTypeId.toString());
			values.put("kredit_days", r.kreditDays);
			values.put("kredit_sum", r.kreditSum);
			values.put("organization_id", r.organizationId.toString());			
			values.put("default_manager_id", r.defaultManagerId.toString());			
			values.put("sale_id", r.saleId.toString());
			values.put("flags", r.flags);
			
			v[i++] = values;
			
			if (i>=300) {
				cr.bulkInsert(MTradeContentProvider.AGREEMENTS_CONTENT_URI, v);
		    	i=0;
			}
		}
		
		// The last partial batch is copied into an exactly sized array. Otherwise bulkInsert would
		// receive stale or null entries left in v.
		if (i>0) {
	    	ContentValues v2[] = new ContentValues[i];
	    	
	    	for(int k=0; k<i; k++) {
	    		v2[k] = v[k];
	    	}
	    	
	    	cr.bulkInsert(MTradeContentProvider.AGREEMENTS_CONTENT_URI, v2);
	    }

		
	    ContentValues values = new ContentValues();
		values.put("param", "AGREEMENTS");
		values.put("ver", db.agreementsVersion);
		cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, values);
		
		return true;
	}
	
	/**
	 * Loads prices from the current root element, using the same version rules as loadPriceTypes.
	 * Rows are inserted in batches of 1500.
	 */
	static LoadResult loadPrices(Context context,MyDatabase db,XmlPullParser xpp,boolean is_diff) throws IOException, XmlPullParserException 
	{
		ContentResolver cr = context.getContentResolver();			
		ArrayList<ParseMode> stack=new ArrayList<ParseMode>();
		ParseMode mode=ParseMode.E_MODE_PRICES;
		
		ContentValues [] v = new ContentValues[1500];

		
		if (is_diff) {
			int ver=Integer.parseInt(xpp.getAttributeValue(null,"ver"));

			if (db.pricesVersion>=ver && ver>=0)
				return new LoadResult(false); // No newer version
			else
				if (ver<0) {
					db.pricesVersion=-ver;
					cr.delete(MTradeContentProvider.PRICES_CONTENT_URI, null, null);
					is_diff=false;
				}
				else {
					db.pricesVersion=ver;
				}
		} else {
			cr.delete(MTradeContentProvider.PRICES_CONTENT_URI, null, null);

			db.pricesVersion=Integer.parseInt(xpp.getAttributeValue(null,"ver"));
		}
		
		Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null,"system_ver"),"0"));
		int i=0;
		

		while (true) {
			int eventType=xpp.next();
	
			if (eventType == XmlPullParser.START_TAG) 
			{
				stack.add(mode);
	
				String el_name=xpp.getName();	
				if (mode==ParseMode.E_MODE_PRICES && el_name.equals("PriceToDelete"))
				{
					mode=ParseMode.E_MODE_PRICE_TO_DELETE;
					// A price is identified by the pair of nomenclature and price type. Only that
					// pair is removed.
					if (is_diff)
						cr.delete(MTradeContentProvider.PRICES_CONTENT_URI, "nomenclature_id=? and price_type_id=?",  new String[] {xpp.getAttributeValue(null,"nomenclature_id"), xpp.getAttributeValue(null,"price_type_id")});														
				}
				else if (mode==ParseMode.E_MODE_PRICES && el_name.equals("PriceRecord"))
				{
					mode=ParseMode.E_MODE_PRICE_RECORD;
					ContentValues values = new ContentValues();
					
					values.clear();
					values.put("nomenclature_id", xpp.getAttributeValue(null,"nomenclature_id"));
					values.put("price_type_id", xpp.getAttributeValue(null,"price_type_id"));					
					values.put("ed_izm_id", xpp.getAttributeValue(null,"ed_izm_id"));
					values.put("edIzm", xpp.getAttributeValue(null,"edIzm"));
					// A missing price, priceProcent or k is stored as 0.0.
					values.put("price", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null,"price"),"0.0")));
					values.put("priceProcent", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null,"priceProcent"),"0.0")));
					values.put("k", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null,"k"),"0.0")));
					
					v[i++] = values;
					if (i>=1500) {
						cr.bulkInsert(MTradeContentProvider.PRICES_CONTENT_URI, v);
				    	i=0;
					}					
				}
				else
					mode=ParseMode.E_MODE_UNKNOWN;
					
			}
			else if (eventType == XmlPullParser.END_TAG)
			{		
				// The root end tag flushes the remaining rows before the version is recorded. If
				// the parse fails earlier, the version is not advanced in the table.
				if (mode==ParseMode.E_MODE_PRICES)
				{
					if (i>0) {
				    	ContentValues v2[] = new ContentValues[i];
				    	
				    	for(int k=0; k<i; k++) {
				    		v2[k] = v[k];
				    	}
				    	
				    	cr.bulkInsert(MTradeContentProvider.PRICES_CONTENT_URI, v2);
				    }

					ContentValues values_sys = new ContentValues();
					values_sys.clear();
					values_sys.put("param", "PRICES");
					values_sys.put("ver", db.pricesVersion);
					cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, values_sys);
				}
				
				if (stack.size()==0)
				{
					return new LoadResult(true, ParseMode.E_MODE_PRICES, context.getString(R.string.message_prices_loaded));
				}
							
				mode=stack.get(stack.size()-1);
				stack.remove(stack.size()-1);
		     	}
		}
	
	}
	
    /**
     * Writes pending visits as CRLF-separated text. Fields are positional, so the number and order
     * of lines written here fix the record layout. It returns true only if at least one route date
     * row was found; empty visits alone leave it false. vd_ids is appended to and not cleared.
     */
    static boolean writeVisitsText(BufferedWriter writer, ContentResolver cr, MyDatabase db, ArrayList<Long> vd_ids) throws IOException {
        boolean result = false;
        boolean self_visit_exists = false;
        // Each pending empty visit gets its own marker block, ahead of all route data.
        for (Map.Entry<UUID,Integer> pair : db.missingRealRoutes.entrySet()) {
            writer.write("##EMPTYVISITPDA##\r\n");
            writeRecordHeader(writer, pair.getKey(), pair.getValue());
        } // for all toclose visits
        AppState appglobal = AppState.getInstance();
        HashSet<Long> rd_ids = new HashSet<>();
        // A route date is sent if any of its lines has an unacknowledged change on either side.
        // The HashSet removes duplicates when several lines of one route date are pending.
        Cursor c_rd_ids = cr.query(MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI, new String[] {"real_route_id"}, "(versionPDA_ack<>versionPDA or version<>version_ack)", null, null);
        int T1_real_route_id_idx = c_rd_ids.getColumnIndex("real_route_id");
        while (c_rd_ids.moveToNext()) {
            rd_ids.add(c_rd_ids.getLong(T1_real_route_id_idx));
        } // while Cursor
        c_rd_ids.close();
        for (Long rd_id : rd_ids) {
            Uri visits_of_rd_uri = ContentUris.withAppendedId(MTradeContentProvider.REAL_ROUTES_DATES_CONTENT_URI, rd_id);
            Cursor c = cr.query(visits_of_rd_uri, new String[]{"_id", "uid", "id", "route_date", "route_id", "route_descr"}, null, null, null);
            int TR_uid_idx = c.getColumnIndex("uid");
            int TR_route_id_idx = c.getColumnIndex("id");
            int TR_route_date_idx = c.getColumnIndex("route_date");
            while (c.moveToNext()) {
                if (!self_visit_exists) {
                    result=true;
                    self_visit_exists = true;
                }
                UUID self_uid = UUID.fromString(c.getString(TR_uid_idx));
                String self_id_str = c.getString(TR_route_id_idx);
                String self_date_str = c.getString(TR_route_date_idx);
                // Header of one route date: 0, the exchange format, a "@@@" separator, then uid,
                // id and date, followed by six fixed "-1" lines.
                writer.write("##VISITPDA##\r\n");
                writer.write(String.format("%d\r\n",0));
                writer.write(String.format("%d\r\n",appglobal.config.formatVersion));
                writer.write("@@@\r\n");
                writer.write(self_uid.toString());
                writer.write("\r\n");
                writer.write(String.format("%s\r\n", self_id_str));
                writer.write(String.format("%s\r\n", self_date_str));
                writer.write("-1\r\n");
                writer.write("-1\r\n");
                writer.write("-1\r\n");
                writer.write("-1\r\n");
                writer.write("-1\r\n");
                writer.write("-1\r\n");
                // All lines of the route date are written in lineno order, including lines without
                // pending changes.
                Cursor c1 = cr.query(
                        MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI,
                        new String[] {
                                "_id",
                                "lineno",
                                "distr_point_id",
                                "start_visit_time",
                                "end_visit_time",
                                "version",
                                "version_ack",
                                "versionPDA",
                                "versionPDA_ack",
                                "datecoord",
                                "latitude",
                                "longitude"
                        },
                        "real_route_id=?",
                        new String[]{Long.toString(rd_id)}
                        ,"lineno");
                int T1_id_idx = c1.getColumnIndex("_id");
                int T1_lineno_idx = c1.getColumnIndex("lineno");
                int T1_distr_point_id_idx = c1.getColumnIndex("distr_point_id");
                int T1_start_visit_time_idx = c1.getColumnIndex("start_visit_time");
                int T1_end_visit_time_idx = c1.getColumnIndex("end_visit_time");
                int T1_version_idx = c1.getColumnIndex("version");
                int T1_version_ack_idx = c1.getColumnIndex("version_ack");
                int T1_versionPDA_idx = c1.getColumnIndex("versionPDA");
                int T1_versionPDA_ack_idx = c1.getColumnIndex("versionPDA_ack");
                int T1_datecoord_idx = c1.getColumnIndex("datecoord");
                int T1_latitude_idx = c1.getColumnIndex("latitude");
                int T1_longitude_idx = c1.getColumnIndex("longitude");
                while (c1.moveToNext()) {
                    writer.write(String.format("%d\r\n",c1.getInt(T1_lineno_idx)));
                    writer.write(String.format("%d\r\n",c1.getInt(T1_version_idx)));
                    writer.write(String.format("%d\r\n",c1.getInt(T1_version_ack_idx)));
                    writer.write(String.format("%d\r\n",c1.getInt(T1_versionPDA_idx)));
                    writer.write(String.format("%d\r\n",c1.getInt(T1_versionPDA_ack_idx)));
                    writer.write(String.format("%s\r\n",c1.getString(T1_datecoord_idx)));
                    // Coordinates are written with six decimals.
                    writer.write(String.format("%s\r\n",FormatUtils.formatDouble(c1.getDouble(T1_latitude_idx), "%.6f")));
                    writer.write(String.format("%s\r\n",FormatUtils.formatDouble(c1.getDouble(T1_longitude_idx), "%.6f")));
                    writer.write(String.format("%s\r\n",c1.getString(T1_distr_point_id_idx)));
                    writer.write(String.format("%s\r\n",c1.getString(T1_start_visit_time_idx)));
                    writer.write(String.format("%s\r\n",c1.getString(T1_end_visit_time_idx)));
                    // Each line record ends with four fixed "-1" lines; the positional layout
                    // depends on that count.
                    writer.write("-1\r\n");
                    writer.write("-1\r\n");
                    writer.write("-1\r\n");
                    writer.write("-1\r\n");
                    vd_ids.add(c1.getLong(T1_id_idx));
                }
                c1.close();
            } // while inner Cursor
            c.close();
        }
        c_rd_ids.close();
        return result;
    } // static boolean writeVisitsText


    /**
     * Parses the line-based agreements payload. The first line is the version and the second a
     * number that is only parsed; after that each "@@@" line opens a record whose fields follow
     * one per line. A record is stored when the next "@@@" arrives or the input ends. Always
     * returns true, and always writes the version row, even when loading stops early.
     */
    static boolean importAgreements(ContentResolver cr, MyDatabase db, String S, boolean bIsPartial) {
        ContentValues cv_current;
        ContentValues[] manyv = new ContentValues[300];
        int manyc = 0;
        if (!bIsPartial) cr.delete(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, null, null);
        MyDatabase.Agreement30Record current = new MyDatabase.Agreement30Record();
        boolean stop = false;
        // -109 and -108: header lines, 0 and up: fields of the current record
        int mode = -109;
        // Lines may end in "\r\n" or "\n"; the "\r" is removed per line below.
        String[] S_arr = S.split("\n");
        for (String STmp : S_arr) {
            if (stop) break;
            String STmp2 = STmp.replace("\r", "");
            // Blank lines are skipped only before the version line. Inside a record a blank line
            // still counts as a field and moves mode on.
            if (STmp2.isEmpty() && mode == -109) continue;
            if (STmp2.equals("@@@")) {
                // mode reaches 6 only after the id, owner, code, descr, price type and sale lines
                // were read. A "@@@" that follows only the two header lines (mode is then -107)
                // stores nothing.
                if (mode >= 6) {
                    current.descr = current.descr.replace("%", "0");
                    cv_current = new ContentValues();
                    cv_current.put("id", current.id.value);
                    cv_current.put("owner_id", current.ownerId.toString());
                    cv_current.put("code", current.code);
                    cv_current.put("descr", current.descr);
                    cv_current.put("price_type_id", current.priceTypeId.toString());
                    cv_current.put("kredit_days", current.kreditDays);
                    cv_current.put("kredit_sum", current.kreditSum);
                    cv_current.put("organization_id", current.organizationId.toString());
                    cv_current.put("default_manager_id", current.defaultManagerId.toString());
                    cv_current.put("sale_id", current.saleId.toString());
                    cv_current.put("flags", current.flags);
                    manyv[manyc++] = cv_current;
                    // Flush in batches of 300 so the array never overflows. manyc restarts at 0
                    // and the old entries are overwritten.
                    if (manyc >= 300) {
                        cr.bulkInsert(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, manyv);
                        manyc = 0;
                    }
                }
                mode = 0;
                continue;
            }
            // A deletion line is "@@@#" followed by id and owner_id of equal width, and it is
            // honoured only in a partial load. It resets mode to 0, so the following lines are
            // read as a new record's fields.
            if (bIsPartial && STmp2.length() > 4 && STmp2.substring(0, 4).equals("@@@#")) {
                // partial load: delete the record given by id and owner_id
                if (STmp2.length() == 76) {
                    cr.delete(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, "id=? and owner_id=?", new String[]{STmp2.substring(4, 40), STmp2.substring(40, 76)});
                } else if (STmp2.length() == 22) {
                    cr.delete(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, "id=? and owner_id=?", new String[]{STmp2.substring(4, 13), STmp2.substring(13, 22)});
                }
                mode = 0;
                continue;
            }
            switch (mode) {
                case -109:
                    if (bIsPartial) {
                        // Version rule for partial loads. A non-negative version not newer than
                        // the stored one stops the load. A negative version forces a full reload:
                        // for example, -15 stores 15, clears the table and switches to full mode.
                        int iNewVer = Integer.parseInt(STmp2);
                        if ((db.agreements30Version >= iNewVer) && (iNewVer >= 0)) {
                            stop = true;
                        } else if (iNewVer < 0) {
                            db.agreements30Version = -iNewVer;
                            cr.delete(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, null, null);
                            bIsPartial = false;
                        } else db.agreements30Version = iNewVer;
                    } else {
                        db.agreements30Version = Integer.parseInt(STmp2);
                    }
                    break;
                case -108:
                    // Parsed only so that a non-numeric second header line throws
                    // NumberFormatException; the value is not kept.
                    Integer.parseInt(STmp2);
                    break;
                case 0:
                    //@@@;id
                    current = new MyDatabase.Agreement30Record();
                    current.id = new MyDatabase.MyID(STmp2);
                    // Reset here so that a record without a flags line gets 0 rather than the
                    // previous record's flags.
                    current.flags = 0;
                    break;
                case 1:
                    //owner_id
                    current.ownerId = new MyDatabase.MyID(STmp2);
                    break;
                case 2:
                    //code
                    current.code = new String(STmp2);
                    break;
                case 3:
                    //desc
                    current.descr = new String(STmp2);
                    break;
                case 4:
                    //price_type_id
                    current.priceTypeId = new MyDatabase.MyID(STmp2);
                    break;
                case 5:
                    //sale_id
                    current.saleId = new MyDatabase.MyID(STmp2);
                    break;
                case 6:
                    //kredit_days
                    current.kreditDays = Integer.parseInt(STmp2);
                    break;
                case 7:
                    //kredit_sum
                    current.kreditSum = Double.parseDouble(STmp2);
                    // Set before the organization line so that a record ending after kredit_sum
                    // still has a non-null organization id.
                    current.organizationId = new MyDatabase.MyID();
                    break;
                case 8:
                    //organization
                    current.organizationId = new MyDatabase.MyID(STmp2);
                    break;
                case 9:
                    //default manager
                    current.defaultManagerId = new MyDatabase.MyID(STmp2);
                    break;
                case 10:
                    //flags
                    current.flags = Integer.parseInt(STmp2);
                    break;
                case 11:
                    break;
            } // switch
            // The two header states run -109, then -108. Every other line, including the ignored
            // field 11, advances mode by one.
            if (mode == -109) mode = -108;
            else mode++;
        }
        // The last record has no closing "@@@", so it is stored here under the same mode >= 6
        // rule.
        if (mode >= 6) {
            current.descr = current.descr.replace("%", "0");
            cv_current = new ContentValues();
            cv_current.put("id", current.id.value);
            cv_current.put("owner_id", current.ownerId.toString());
            cv_current.put("code", current.code);
            cv_current.put("descr", current.descr);
            cv_current.put("price_type_id", current.priceTypeId.toString());
            cv_current.put("kredit_days", current.kreditDays);
            cv_current.put("kredit_sum", current.kreditSum);
            cv_current.put("organization_id", current.organizationId.toString());
            if (current.defaultManagerId != null) {
                cv_current.put("default_manager_id", current.defaultManagerId.toString());
            }
            cv_current.put("sale_id", current.saleId.toString());
            cv_current.put("flags", current.flags);
            manyv[manyc++] = cv_current;
            if (manyc >= 300) {
                cr.bulkInsert(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, manyv);
                manyc = 0;
            }
        }
        if (manyc > 0) {
            // Copy into an exact-size array so that only this batch is inserted. Slots past manyc
            // hold nulls or rows inserted by an earlier flush.
            ContentValues[] manyvv = new ContentValues[manyc];
            for (int i = 0; i < manyc; ++i) manyvv[i] = manyv[i];
            cr.bulkInsert(MTradeContentProvider.AGREEMENTS30_CONTENT_URI, manyvv);
        }
        ContentValues ae30cv = new ContentValues();
        ae30cv.put("param", "AGREEMENTS30");
        ae30cv.put("ver", db.agreements30Version);
        cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, ae30cv);
        return true;
    }

    /**
     * Reads one PricesAgreements30 element whose start tag is the parser's current event; its
     * "ver" attribute is read first. Returns LoadResult(false) for a stale partial update, leaving
     * the parser on that start tag. Otherwise it consumes everything up to the matching end tag.
     */
    static LoadResult parsePricesAgreements(Context context, MyDatabase db, XmlPullParser xpp, boolean bIsPartial) throws  IOException, XmlPullParserException {
        ContentResolver cr = context.getContentResolver();
        List<ParseMode> XMLParsingMode = new ArrayList<>();
        ParseMode parsing_mode = ParseMode.E_MODE_PRICES_AGREEMENTS30;
        ContentValues[] manyv = new ContentValues[300];
        int manyc = 0;

        if(bIsPartial) {
            int iNewVer = Integer.parseInt(xpp.getAttributeValue(null,"ver"));
            // Same version rule as importAgreements: stale non-negative versions are rejected, and
            // a negative version means clear everything and load in full.
            if ((db.pricesAgreements30Version >= iNewVer) && (iNewVer >= 0)) return new LoadResult(false);
            else if (iNewVer < 0) {
                db.pricesAgreements30Version = -iNewVer;
                cr.delete(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, null, null);
                bIsPartial = false;
            } else db.pricesAgreements30Version = iNewVer;
        } else {
            cr.delete(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, null, null);
            db.pricesAgreements30Version = Integer.parseInt(xpp.getAttributeValue(null,"ver"));
        }

        int iSystemVer = Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"),"0"));
        do {
            final int eventType = xpp.next();
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    ParseMode new_mode;
                    // Every start tag pushes the current mode and every end tag pops it, so
                    // nesting depth is tracked even for unknown elements. The root start tag was
                    // consumed before this loop, so the stack is empty when the root closes.
                    XMLParsingMode.add(parsing_mode);
                    String name = xpp.getName();
                    if ((parsing_mode == ParseMode.E_MODE_PRICES_AGREEMENTS30) && (name.equals("PricesAgreements30ToDelete"))) {
                        new_mode = ParseMode.E_MODE_PRICES_AGREEMENTS30_TO_DELETE;
                        // In a full load the table was already cleared, so delete entries are
                        // ignored.
                        if (bIsPartial) {
                            cr.delete(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, "agreement30_id=? and nomenclature_id=?", new String[]{xpp.getAttributeValue(null, "agreement30_id"), xpp.getAttributeValue(null, "nomenclature_id")});
                        }
                    } else if ((parsing_mode == ParseMode.E_MODE_PRICES_AGREEMENTS30) && (name.equals("PricesAgreements30Record"))) {
                        ContentValues new_cv_p3055 = new ContentValues();
                        new_mode = ParseMode.E_MODE_PRICES_AGREEMENTS30_RECORD;
                        new_cv_p3055.clear();
                        new_cv_p3055.put("agreement30_id", xpp.getAttributeValue(null, "agreement30_id"));
                        new_cv_p3055.put("nomenclature_id", xpp.getAttributeValue(null, "nomenclature_id"));
                        new_cv_p3055.put("pack_id", xpp.getAttributeValue(null, "pack_id"));
                        new_cv_p3055.put("ed_izm_id", xpp.getAttributeValue(null, "ed_izm_id"));
                        new_cv_p3055.put("edIzm", xpp.getAttributeValue(null, "edIzm"));
                        // A missing price or k attribute is stored as 0.0.
                        new_cv_p3055.put("price", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "price"), "0.0")));
                        new_cv_p3055.put("k", Double.parseDouble(StringUtils.orDefault(xpp.getAttributeValue(null, "k"), "0.0")));
                        manyv[manyc++] = new_cv_p3055;
                        if (manyc >= 300) {
                            cr.bulkInsert(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, manyv);
                            manyc = 0;
                        }
                    } else {
                        new_mode = ParseMode.E_MODE_UNKNOWN;
                    }
                    parsing_mode = new_mode;
                    break;
                case XmlPullParser.END_TAG:
                    // The mode equals E_MODE_PRICES_AGREEMENTS30 here only when the root element
                    // itself ends. Children have switched the mode by then, so the remainder and
                    // the version row are written exactly once.
                    if (parsing_mode == ParseMode.E_MODE_PRICES_AGREEMENTS30) {
                        if (manyc > 0) {
                            ContentValues[] manyvv = new ContentValues[manyc];
                            for (int i = 0; i < manyc; ++i) manyvv[i] = manyv[i];
                            cr.bulkInsert(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, manyvv);
                        }
                        ContentValues ae30cv = new ContentValues();
                        ae30cv.clear();
                        ae30cv.put("param", "PRICES_AGREEMENTS30");
                        ae30cv.put("ver", db.pricesAgreements30Version);
                        cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, ae30cv);
                    }
                    if (XMLParsingMode.size() == 0) {
                        // всё окончено!
                        return new LoadResult(true,ParseMode.E_MODE_PRICES_AGREEMENTS30,context.getString(R.string.message_prices_by_agreements30_loaded));
                    } else {
                        // вытащить последнюю метку
                        parsing_mode = XMLParsingMode.get(XMLParsingMode.size() - 1);
                        XMLParsingMode.remove(XMLParsingMode.size() - 1);
                    }
                    break;
                case XmlPullParser.TEXT:
                    break;
                default:
                    break;
            } // switch

        } while (true);
    }

    /**
     * XML counterpart of writeVisitsText: one VisitPDA element per route date, with a Line child
     * per route line. It returns true only if at least one route date row was found; empty visits
     * alone leave it false. vd_ids is appended to and not cleared.
     */
    static boolean writeVisitsXml(OutputStream os, ContentResolver cr, MyDatabase db, ArrayList<Long> vd_ids) throws IOException {
        XmlSerializer xmlSerializer;
        boolean result = false;
        xmlSerializer = Xml.newSerializer();
        xmlSerializer.setOutput(os, "UTF-8");
        xmlSerializer.startDocument(null, Boolean.valueOf(true));
        // The feature is set after startDocument, so indentation applies to the elements written
        // below.
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
        xmlSerializer.startTag(null, "Visits");
        boolean self_visit_exists = false;
        // Pending empty visits are written before any route data, whether or not any route line
        // changed.
        for (Map.Entry<UUID,Integer> pair : db.missingRealRoutes.entrySet()) {
            writeEmptyVisitXml(xmlSerializer, pair.getKey(), pair.getValue().intValue());
        } // for all toclose visits
        AppState.getInstance();
        HashSet<Long> rd_ids = new HashSet<>();
        // A route line is pending while versionPDA differs from versionPDA_ack or version differs
        // from version_ack. The set keeps each route date once, however many of its lines are
        // pending.
        Cursor c_rd_ids = cr.query(MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI, new String[] {"real_route_id"}, "(versionPDA_ack<>versionPDA or version<>version_ack)", null, null);
        int T1_real_route_id_idx = c_rd_ids.getColumnIndex("real_route_id");
        while (c_rd_ids.moveToNext()) {
            rd_ids.add(c_rd_ids.getLong(T1_real_route_id_idx));
        } // while Cursor
        c_rd_ids.close();
        for (Long rd_id : rd_ids) {
            Uri visits_of_rd_uri = ContentUris.withAppendedId(MTradeContentProvider.REAL_ROUTES_DATES_CONTENT_URI, rd_id);
            Cursor c = cr.query(visits_of_rd_uri, new String[]{"_id", "uid", "id", "route_date", "route_id", "route_descr"}, null, null, null);
            int TR_uid_idx = c.getColumnIndex("uid");
            int TR_route_id_idx = c.getColumnIndex("id");
            int TR_route_date_idx = c.getColumnIndex("route_date");
            while (c.moveToNext()) {
                if (!self_visit_exists) {
                    result=true;
                    self_visit_exists = true;
                }
                UUID self_uid = UUID.fromString(c.getString(TR_uid_idx));
                String self_id_str = c.getString(TR_route_id_idx);
                String self_date_str = c.getString(TR_route_date_idx);
                xmlSerializer.startTag(null, "VisitPDA");
                xmlSerializer.attribute(null, "real_route_date_uid", self_uid.toString());
                xmlSerializer.attribute(null, "real_route_date_id", self_id_str);
                xmlSerializer.attribute(null, "real_route_date", self_date_str);
                Cursor c1 = cr.query(
                        MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI,
                        new String[] {
                                "_id",
                                "lineno",
                                "distr_point_id",
                                "start_visit_time",
                                "end_visit_time",
                                "version",
                                "version_ack",
                                "versionPDA",
                                "versionPDA_ack",
                                "datecoord",
                                "latitude",
                                "longitude"
                        },
                        "real_route_id=?",
                        new String[]{Long.toString(rd_id)}
                        ,"lineno");
                int T1_id_idx = c1.getColumnIndex("_id");
                int T1_lineno_idx = c1.getColumnIndex("lineno");
                int T1_distr_point_id_idx = c1.getColumnIndex("distr_point_id");
                int T1_start_visit_time_idx = c1.getColumnIndex("start_visit_time");
                int T1_end_visit_time_idx = c1.getColumnIndex("end_visit_time");
                int T1_version_idx = c1.getColumnIndex("version");
                int T1_version_ack_idx = c1.getColumnIndex("version_ack");
                int T1_versionPDA_idx = c1.getColumnIndex("versionPDA");
                int T1_versionPDA_ack_idx = c1.getColumnIndex("versionPDA_ack");
                int T1_datecoord_idx = c1.getColumnIndex("datecoord");
                int T1_latitude_idx = c1.getColumnIndex("latitude");
                int T1_longitude_idx = c1.getColumnIndex("longitude");
                while (c1.moveToNext()) {
                    xmlSerializer.startTag(null, "Line");
                    xmlSerializer.attribute(null,"lineno",String.format("%d", c1.getInt(T1_lineno_idx)));
                    xmlSerializer.attribute(null,"_version",String.format("%d", c1.getInt(T1_version_idx)));
                    xmlSerializer.attribute(null,"version_ack",String.format("%d", c1.getInt(T1_version_ack_idx)));
                    xmlSerializer.attribute(null,"versionPDA",String.format("%d", c1.getInt(T1_versionPDA_idx)));
                    xmlSerializer.attribute(null,"versionPDA_ack",String.format("%d", c1.getInt(T1_versionPDA_ack_idx)));
                    xmlSerializer.attribute(null,"datecoord",c1.getString(T1_datecoord_idx));
                    xmlSerializer.attribute(null,"latitude", FormatUtils.formatDouble(c1.getDouble(T1_latitude_idx), "%.6f"));
                    xmlSerializer.attribute(null,"longitude", FormatUtils.formatDouble(c1.getDouble(T1_longitude_idx), "%.6f"));
                    xmlSerializer.attribute(null,"distr_point_id",c1.getString(T1_distr_point_id_idx));
                    xmlSerializer.attribute(null,"start_visit_time",c1.getString(T1_start_visit_time_idx));
                    xmlSerializer.attribute(null,"end_visit_time",c1.getString(T1_end_visit_time_idx));
                    vd_ids.add(c1.getLong(T1_id_idx));
                    xmlSerializer.endTag(null, "Line");
                }
                c1.close();
                xmlSerializer.endTag(null, "VisitPDA");
            } // while inner Cursor
            c.close();
        }
        c_rd_ids.close();
        xmlSerializer.endTag(null, "Visits");
        xmlSerializer.endDocument();
        xmlSerializer.flush();
        return result;
    } // static boolean writeVisitsXml


    /**
     * MAGIC alone on a line closes the current record and starts the next. MAGICDEL begins with
     * MAGIC, so a delete line never equals MAGIC and is recognised by its first four characters.
     */
    static final String MAGIC = "@@@";
    static final String MAGICDEL = "@@@#";

    /**
     * Reads newline-separated text: a data version line, a format version line, then records with
     * one field per line, separated by MAGIC lines. A full load clears the table first. A delta
     * load applies MAGICDEL lines as deletions by id. It always returns true; a malformed number
     * throws NumberFormatException.
     */
    static boolean importClients(ContentResolver resolver,
                                 MyDatabase database,
                                 String strData,
                                 boolean isDelta) {

        // Rows are collected and handed to bulkInsert 300 at a time.
        final int N = 300;
        int n = 0;

        ContentValues[] cva = new ContentValues[N];

        if (!isDelta) {
            resolver.delete(MTradeContentProvider.CLIENTS_CONTENT_URI, null, null);
        }

        String[] parts;

        // -109: data version, -108: format version, from 0: fields of the record
        int i = -109;
        ClientRecord clientRecord = new ClientRecord();

        // String.split drops trailing empty strings, so blank lines at the end never count as
        // fields.
        parts = strData.split("\n");
        // set when the stored data is already up to date
        boolean upToDate = false;
        for (String s : parts) {
            if (upToDate) {
                break;
            }
            s = s.replace("\r", "");
            // Blank lines are skipped only before the version line. Later, an empty line is a
            // field with an empty value.
            if(s.isEmpty() && i == -109)
                continue;

            if (s.equals(MAGIC)) {
                // i is the number of fields read. A record with isFolder 1 needs fields 0 to 4,
                // and one with isFolder 2 needs fields 0 to 8. Other isFolder values and shorter
                // records are dropped. For example, a folder that ends after descr has i 5 and is
                // stored.
                if( (i >= 9 && clientRecord.isFolder == 2) ||
                        (i >= 5 && clientRecord.isFolder == 1)) {
                    clientRecord.descr = clientRecord.descr.replace("%", "0");
                    ContentValues cv = new ContentValues();
                    cv.put("id", clientRecord.id.value);
                    cv.put("code", clientRecord.code);
                    cv.put("isFolder", clientRecord.isFolder);
                    cv.put("parent_id", clientRecord.parentId.toString());
                    cv.put("descr", clientRecord.descr);
                    cv.put("descr_lower", clientRecord.descr.toLowerCase(Locale.getDefault()));
                    cv.put("descrFull", clientRecord.descrFull);
                    cv.put("address", clientRecord.address);
                    cv.put("address2", clientRecord.address2);
                    cv.put("comment", clientRecord.comment);
                    cv.put("curator_id", clientRecord.curatorId.toString());
                    cv.put("priceType", clientRecord.priceType.getCode());
                    cv.put("Blocked", clientRecord.blocked);
                    cv.put("flags", clientRecord.flags);
                    cv.put("email_for_cheques", clientRecord.emailForCheques);
                    cva[n++] = cv;
                    if (n >= N) {
                        resolver.bulkInsert(MTradeContentProvider.CLIENTS_CONTENT_URI, cva);
                        n = 0;
                    }
                }
                i = 0;
                continue;
            } else {

                if(isDelta) {
                    // A delete line resets i to 0. Any partly read record is dropped, and the
                    // following lines fill a new record as if a MAGIC line came first.
                    if(s.length() > 4 && s.substring(0, 4).equals(MAGICDEL)) {
                        resolver.delete(MTradeContentProvider.CLIENTS_CONTENT_URI, "id=?", new String [] {s.substring(4)});
                        i = 0;
                        continue;
                    }
                }

                switch (i) {
                    case -109:
                        if(isDelta) {
                            final int v= Integer.parseInt(s);
                            // A non-negative version not newer than the stored one ends the import
                            // at once. A negative version forces a full reload: its absolute value
                            // is stored (-57 stores 57), the table is cleared and delete lines are
                            // no longer honoured.
                            if(database.clientsVersion >= v && v >= 0)
                                upToDate = true;
                            else if(v < 0) {
                                database.clientsVersion = -v;
                                resolver.delete(MTradeContentProvider.CLIENTS_CONTENT_URI, null, null);
                                isDelta = false;
                            } else {
                                database.clientsVersion = v;
                            }
                        } else
                            database.clientsVersion = Integer.parseInt(s);
                        break;
                    case -108:
                        // Parsed only to reject a non-numeric format version.
                        Integer.parseInt(s);
                        break;
                    case 0:
                        clientRecord.id = new MyID(s);
                        // Only emailForCheques is reset per record. Fields a shorter record does
                        // not send keep the previous record's values.
                        clientRecord.emailForCheques="";
                        break;
                    case 1:
                        clientRecord.isFolder = Integer.parseInt(s);
                        break;
                    case 2:
                        clientRecord.parentId = new MyID(s);
                        // An empty parent id is replaced by a fresh MyID().
                        if(clientRecord.parentId.isEmpty())
                            clientRecord.parentId = new MyID();
                        break;
                    case 3:
                        clientRecord.code = new String(s);
                        break;
                    case 4:
                        clientRecord.descr = new String(s);
                        break;
                    case 5:
                        clientRecord.descrFull = new String(s);
                        break;
                    case 6:
                        clientRecord.address = new String(s);
                        break;
                    case 7:
                        clientRecord.address2 = new String(s);
                        break;
                    case 8:
                        clientRecord.blocked = Integer.parseInt(s);
                        break;
                    case 9:
                        clientRecord.comment = new String(s);
                        break;
                    case 10:
                        clientRecord.priceType = E_PRICE_TYPE.E_PRICE_TYPE_ROZN;
                        // Any code other than these three becomes E_PRICE_TYPE_ROZN.
                        if (s.equals(MyDatabase.getPriceTypeCode(E_PRICE_TYPE.E_PRICE_TYPE_M_OPT)))
                            clientRecord.priceType = E_PRICE_TYPE.E_PRICE_TYPE_M_OPT;
                        if (s.equals(MyDatabase.getPriceTypeCode(E_PRICE_TYPE.E_PRICE_TYPE_OPT)))
                            clientRecord.priceType = E_PRICE_TYPE.E_PRICE_TYPE_OPT;
                        if (s.equals(MyDatabase.getPriceTypeCode(E_PRICE_TYPE.E_PRICE_TYPE_INCOM)))
                            clientRecord.priceType = E_PRICE_TYPE.E_PRICE_TYPE_INCOM;
                        break;
                    case 11:
                        clientRecord.curatorId = new MyID(s);
                        break;
                    case 12:
                        // Bit 0 of flags overrides the blocked value from field 8. Flags 5 gives
                        // blocked 1, flags 4 gives 0.
                        clientRecord.blocked = Integer.parseInt(s)&1;
                        clientRecord.flags = Integer.parseInt(s);
                    break;
                }
                i++;
            }
        }

        // The last record needs no closing MAGIC line, and the same completeness rule applies to
        // it.
        if( (i >= 9 && clientRecord.isFolder == 2) ||
                (i >= 5 && clientRecord.isFolder == 1)) {
            clientRecord.descr = clientRecord.descr.replace("%", "0");
            ContentValues cv = new ContentValues();
            cv.put("id", clientRecord.id.value);
            cv.put("code", clientRecord.code);
            cv.put("isFolder", clientRecord.isFolder);
            cv.put("parent_id", clientRecord.parentId.toString());
            cv.put("descr", clientRecord.descr);
            cv.put("descr_lower", clientRecord.descr.toLowerCase(Locale.getDefault()));
            cv.put("descrFull", clientRecord.descrFull);
            cv.put("address", clientRecord.address);
            cv.put("address2", clientRecord.address2);
            cv.put("comment", clientRecord.comment);
            cv.put("curator_id", clientRecord.curatorId.toString());
            cv.put("priceType", String.valueOf(clientRecord.priceType.getCode()));
            cv.put("Blocked", clientRecord.blocked);
            cv.put("flags", clientRecord.flags);
            cv.put("email_for_cheques", clientRecord.emailForCheques);
            cva[n++] = cv;
            if (n >= N) {
                resolver.bulkInsert(MTradeContentProvider.CLIENTS_CONTENT_URI, cva);
                n = 0;
            }
        }

        if (n > 0) {
            // Only the filled slots are passed, so bulkInsert never sees the unused tail of cva.
            ContentValues cva2[] = new ContentValues[n];
            for (i = 0; i < n; i++)
                cva2[i] = cva[i];
            resolver.bulkInsert(MTradeContentProvider.CLIENTS_CONTENT_URI, cva2);
        }
        // The version row is written even when the data was already up to date.
        ContentValues cv = new ContentValues();
        cv.put("param", "CLIENTS");
        cv.put("ver", database.clientsVersion);
        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);

        return true;
    }

    static LoadResult parseRefunds(final Context context, final MyDatabase database, final XmlPullParser xpp, final ArrayList<UUID> uids)
            throws IOException, XmlPullParserException {

        final ContentResolver rslv = context.getContentResolver();

        List<ParseMode> backState = new ArrayList<>();
        ParseMode mode = ParseMode.E_MODE_REFUNDS_M;
        RefundRecord refund = new RefundRecord();
        RefundLineRecord line = new RefundLineRecord();

        // the value is not used, it only has to be a number
        Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0"));

        // set when the current refund was found in the database and loaded from it
        boolean refundLoaded = false;
        boolean done = false;
        while (!done) {
            switch (xpp.next()) {
                case XmlPullParser.END_TAG:
                    if(mode == ParseMode.E_MODE_REFUNDS_M_RECORD) {
                        // Only a refund found in the database is saved and reported in uids. For
                        // an unknown uid only its version is remembered in refundVersions, and
                        // nothing is inserted.
                        if(refundLoaded) {
                            // The weight is recomputed after the lines were merged, and
                            // dont_need_send is cleared before saving.
                            refund.weightDoc = calcRefundWeight(rslv, refund, null, false);
                            refund.dont_need_send = 0;

                            saveRefund(rslv, refund, 0);
                            uids.add(refund.uid);
                        }
                        else {
                            database.refundVersions.put(refund.uid, refund.version);
                        }
                    }

                    // An empty stack means this is the end tag of the element the parser started
                    // in, so parsing stops here.
                    if (backState.size() == 0) {
                        done = true;
                    }
                    else {
                        mode = backState.get(backState.size() - 1);
                        backState.remove(backState.size() - 1);
                    }
                    break;
                case XmlPullParser.START_TAG:

                    boolean unknown = false;
                    switch (mode) {
                        case E_MODE_REFUNDS_M:
                            if (xpp.getName().equals("RefundRecord")) {
                                backState.add(ParseMode.E_MODE_REFUNDS_M);
                                mode = ParseMode.E_MODE_REFUNDS_M_RECORD;
                                // refund_uid is required and may be wrapped in braces, which
                                // UUID.fromString would reject. A missing attribute throws.
                                refund.uid = UUID.fromString(
                                        xpp.getAttributeValue(null, "refund_uid").
                                                replace("{", "").replace("}", ""));

                                final Cursor rf = rslv.query(MTradeContentProvider.REFUNDS_CONTENT_URI,
                                        new String[]{"_id"}, "uid=?", new String[]{refund.uid.toString()}, "datedoc desc");
                                // Only refunds already stored are updated. When several rows share
                                // the uid, the newest by datedoc is used.
                                if(rf.moveToNext() && loadRefund(rslv, refund, rf.getLong(0))) {
                                    // the loaded quantities are kept aside until the lines arrive
                                    for(RefundLineRecord l: refund.lines) {
                                        l.previousQuantity = l.quantity;
                                        // Stored lines that no LineRecord claims are saved with
                                        // quantity 0.
                                        l.quantity = 0;
                                    }
                                    refundLoaded = true;
                                } else
                                    refundLoaded = false;
                                rf.close();

                                refund.id = new MyID(xpp.getAttributeValue(null, "refund_id"));
                                refund.numdoc = xpp.getAttributeValue(null, "numdoc");
                                // These attributes are required: Integer.parseInt throws on a
                                // missing (null) or non-numeric value.
                                refund.version = Integer.parseInt(xpp.getAttributeValue(null, "version"));
                                refund.versionPDA = Integer.parseInt(xpp.getAttributeValue(null, "versionPDA"));
                                refund.version_ack = Integer.parseInt(xpp.getAttributeValue(null, "version_ack"));
                                refund.versionPDA_ack = Integer.parseInt(xpp.getAttributeValue(null, "versionPDA_ack"));
                                // The bit with value 4 in flags sets closed_not_full. Flags 6
                                // gives 1, flags 3 gives 0.
                                refund.closed_not_full = (Integer.parseInt(xpp.getAttributeValue(null, "flags")) & 4) != 0 ? 1 : 0;
                                refund.shippingType = Integer.parseInt(xpp.getAttributeValue(null, "shipping_type"));
                                final String state = xpp.getAttributeValue(null, "state");
                                refund.state = E_REFUND_STATE.E_REFUND_STATE_CREATED;
                                final E_REFUND_STATE loaded = E_REFUND_STATE.E_REFUND_STATE_LOADED;
                                final E_REFUND_STATE acknowledged = E_REFUND_STATE.E_REFUND_STATE_ACKNOWLEDGED;
                                final E_REFUND_STATE completed = E_REFUND_STATE.E_REFUND_STATE_COMPLETED;
                                final E_REFUND_STATE queryCancel = E_REFUND_STATE.E_REFUND_STATE_QUERY_CANCEL;
                                final E_REFUND_STATE canceled = E_REFUND_STATE.E_REFUND_STATE_CANCELED;
                                final E_REFUND_STATE waitingAgreement = E_REFUND_STATE.E_REFUND_STATE_WAITING_AGREEMENT;
                                // state is required. A code matching none of these becomes
                                // E_REFUND_STATE_UNKNOWN.
                                if (state.equals(MyDatabase.refundStateToString(loaded, null)))
                                    refund.state = loaded;
                                else if (state.equals(MyDatabase.refundStateToString(acknowledged, null)))
                                    refund.state = acknowledged;
                                else if (state.equals(MyDatabase.refundStateToString(completed, null)))
                                    refund.state = completed;
                                else if (state.equals(MyDatabase.refundStateToString(queryCancel, null)))
                                    refund.state = queryCancel;
                                else if (state.equals(MyDatabase.refundStateToString(canceled, null)))
                                    refund.state = canceled;
                                else if (state.equals(MyDatabase.refundStateToString(waitingAgreement, null)))
                                    refund.state = waitingAgreement;
                                else
                                    refund.state = E_REFUND_STATE.E_REFUND_STATE_UNKNOWN;
                                refund.comment_closing = StringUtils.orDefault(xpp.getAttributeValue(null, "comment_closing"), "");
                                refund.agreement_id = new MyID(xpp.getAttributeValue(null, "agreement_id"));
                                refund.distr_point_id = new MyID(xpp.getAttributeValue(null, "distr_point_id"));
                            }
                            else
                                unknown = true;

                            break;
                        case E_MODE_REFUNDS_M_RECORD:
                            if (xpp.getName().equals("LineRecord")) {
                                backState.add(ParseMode.E_MODE_REFUNDS_M_RECORD);
                                mode = ParseMode.E_MODE_REFUNDS_M_LINE;

                                line.nomenclatureId = new MyID(xpp.getAttributeValue(null, "nomenclature_id"));
                                line.quantity = Double.parseDouble(xpp.getAttributeValue(null, "quantity"));
                                // An incoming line carries no requested quantity. A line appended as
                                // new keeps 0, while a matched line keeps its stored one.
                                line.quantityRequested = 0;
                                line.coefficient = Double.parseDouble(xpp.getAttributeValue(null, "k"));
                                line.ed = xpp.getAttributeValue(null, "ed");

                                // a line of the same item whose kept quantity matches is restored,
                                // otherwise the last line of the same item is filled if it is empty
                                RefundLineRecord pLLine = null;
                                RefundLineRecord pRLine = null;
                                RefundLineRecord pLineFirstFree = null;
                                for (RefundLineRecord l1 : refund.lines) {
                                    if (l1.nomenclatureId.equals(line.nomenclatureId)) {
                                        // Amounts are compared in base units (quantity times k,
                                        // within 0.0001), so a stored 2 at k 6 matches an incoming
                                        // 12 at k 1, since both give 12. Requiring quantity 0 lets
                                        // each stored line be claimed only once when the same
                                        // amount repeats.
                                        if ( Math.abs(l1.previousQuantity*l1.coefficient - line.quantity*line.coefficient) < 0.0001 && l1.quantity == 0) {
                                            pLLine = l1;
                                            pRLine = l1;
                                            break;
                                        }
                                        pLineFirstFree = l1;
                                    }
                                }

                                if(pLLine != null) {
                                    // On a match the stored quantity and its k are kept rather
                                    // than the incoming ones. In the example above the line stays
                                    // 2 at k 6.
                                    pLLine.quantity = pLLine.previousQuantity;
                                }
                                else if (pRLine != null) {
                                    pRLine.quantity = line.quantity;
                                    pRLine.coefficient = line.coefficient;
                                    pRLine.ed = line.ed;
                                    pRLine.comment = line.comment;
                                    pRLine.reason = line.reason;
                                }
                                else if(pLineFirstFree != null) {
                                    // A last same-item line that still holds a quantity is not
                                    // overwritten. A copy of line is appended instead, because
                                    // line is reused for every LineRecord.
                                    if(pLineFirstFree.quantity ==0) {
                                        // the requested quantity is rescaled for the new coefficient
                                        if (Math.abs(pLineFirstFree.coefficient - line.coefficient) > 0.0001 && line.coefficient>0.0001)
                                            pLineFirstFree.quantityRequested = Math.floor(pLineFirstFree.quantityRequested * pLineFirstFree.coefficient / line.coefficient *100.0+0.000001)/100.0;
                                        pLineFirstFree.quantity = line.quantity;
                                        pLineFirstFree.coefficient = line.coefficient;
                                        pLineFirstFree.ed = line.ed;
                                        pLineFirstFree.comment = line.comment;
                                        pLineFirstFree.reason = line.reason;
                                    }
                                    else
                                        refund.lines.add(line.clone());
                                }
                                else
                                    refund.lines.add(line.clone());
                                unknown = false;
                            }
                            else
                                unknown = true;

                            break;
                        default:
                        case E_MODE_UNKNOWN:
                            unknown = true;
                            break;
                    }

                    // An unrecognised element pushes the current mode and enters E_MODE_UNKNOWN.
                    // Every start tag inside it is unknown too and each end tag pops one level, so
                    // its whole subtree is skipped.
                    if(unknown) {
                        backState.add(mode);
                        mode = ParseMode.E_MODE_UNKNOWN;
                    }

                    break;
            }
        }

        return new LoadResult(true, ParseMode.E_MODE_REFUNDS_M,
                context.getString(R.string.message_refunds_updates_loaded));
    }

    /**
     * Writes one decimal number per line, each ending in CRLF. Values are positional, so adding,
     * removing or reordering a line shifts every later value. The fourth line is always
     * exportVersion(0).
     */
    static void writeConfig(BufferedWriter stream, MyDatabase database)
            throws IOException {
        final AppState state = AppState.getInstance();
        stream.write(String.format("%d\r\n", state.config.mtradeVersion));
        stream.write(String.format("%d\r\n", state.config.exportVersion(database.nomenclatureVersion)));
        stream.write(String.format("%d\r\n", state.config.exportVersion(database.clientsVersion)));
        stream.write(String.format("%d\r\n", state.config.exportVersion(0)));
        stream.write(String.format("%d\r\n", state.config.exportVersion(database.agentsVersion)));
        stream.write(String.format("%d\r\n", state.config.exportVersion(database.curatorsVersion)));
        stream.write(String.format("%d\r\n", state.config.exportVersion(database.restsVersion)));
        // Exactly one price version is written. pricesAgreements30Version is used when client prices
        // are on together with agreementsEnabled, contractsEnabled or distrPointsEnabled.
        // Otherwise clientsPriceVersion is used, or pricesVersion when client prices are off.
        if(state.config.clientPricesEnabled) {
            if(state.config.agreementsEnabled || state.config.contractsEnabled || state.config.distrPointsEnabled)
                stream.write(String.format("%d\r\n", (state.config.exportVersion(database.pricesAgreements30Version))));
            else
                stream.write(String.format("%d\r\n", (state.config.exportVersion(database.clientsPriceVersion))));
        } else
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.pricesVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.saldoVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.stocksVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.priceTypesVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.organizationsVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.distrPointsVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.agreementsVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.distribsContractsVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.simpleDiscountsVersion))));
        stream.write(String.format("%d\r\n", (state.config.exportVersion(database.salesLoadedVersion))));
        // The last nine lines appear only when one of these flags is set. occupiedPlacesVersion is
        // written as stored, without exportVersion.
        if(state.config.equipmentEnabled || state.config.placesEnabled || state.config.agreementsEnabled || state.config.distrPointsEnabled) {
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.placesVersion))));
            stream.write(String.format("%d\r\n", (database.occupiedPlacesVersion)));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.equipmentVersion))));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.equipmentRestsVersion))));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.routesVersion))));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.routesDatesVersion))));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.vicariousPowerVersion))));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.saldoExtendedVersion))));
            stream.write(String.format("%d\r\n", (state.config.exportVersion(database.gpsVersion))));
        }
    }

    /**
     * Same text layout and version rules as importClients, with four fields per record:
     * nomenclature id, client id, percent and addition. A full load clears the table first.
     */
    static boolean importClientPrices(ContentResolver resolver,
                                      MyDatabase database,
                                      String strData,
                                      boolean isDelta) {
        final int NOM_ID = 0;
        final int CLIENT_ID = 1;
        final int PRICEPROC = 2;
        final int PRICEADD = 3;
        final int N = 300;
        int n = 0;

        ContentValues[] cva = new ContentValues[N];

        if (!isDelta)
            resolver.delete(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, null, null);

        String[] parts;
        // -109: data version, -108: format version, from 0: fields of the record
        int i = -109;
        // This object is refilled for each row. All four fields are required before a row is
        // stored, so no value carries over into a stored row.
        ClientPriceRecord curatorRecord = new ClientPriceRecord();

        parts = strData.split("\n");
        // set when the stored data is already up to date
        boolean upToDate = false;
        for (String s : parts) {
            if (upToDate) {
                break;
            }
            s = s.replace("\r", "");
            if(s.isEmpty() && i == -109)
                continue;

            if (s.equals(MAGIC)) {
                if(i >= 4) {
                    ContentValues cv = new ContentValues();
                    cv.put("client_id", curatorRecord.clientId.toString());
                    cv.put("nomenclature_id", curatorRecord.nomenclatureId.toString());
                    cv.put("priceAdd", curatorRecord.priceAdd);
                    cv.put("priceProcent", curatorRecord.priceProcent);
                    cva[n++] = cv;
                    if (n >= N) {
                        resolver.bulkInsert(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, cva);
                        n = 0;
                    }
                }
                i = 0;
            } else {
                if(isDelta) {
                    if(s.length() > 4 && s.substring(0, 4).equals(MAGICDEL)) {
                        // A delete line holds the nomenclature id and then the client id right
                        // after MAGICDEL. Two 36-character ids give length 4+36+36 = 76, and two
                        // 9-character ids give 4+9+9 = 22. Any other length deletes nothing but
                        // still resets i.
                        if(s.length() == 76)
                            resolver.delete(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, "nomenclature_id=? and client_id=?",
                                    new String [] {s.substring(4, 4+36), s.substring(4+36, 4+36+36)});
                        else if(s.length() == 22)
                            resolver.delete(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, "nomenclature_id=? and client_id=?",
                                    new String [] {s.substring(4, 4+9), s.substring(4+9, 4+9+9)});
                        i = 0;
                        continue;
                    }
                }

                switch (i) {
                    case -109:
                        if(isDelta) {
                            final int v = Integer.parseInt(s);
                            // For example, stored 10 with incoming 8 stops the import, and -12
                            // stores 12 and clears the table.
                            if(database.clientsPriceVersion >= v && v >= 0)
                                upToDate = true;
                            else if(v < 0) {
                                database.clientsPriceVersion = -v;
                                resolver.delete(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, null, null);
                                isDelta = false;
                            } else {
                                database.clientsPriceVersion = v;
                            }
                        } else
                            database.clientsPriceVersion = Integer.parseInt(s);
                        break;
                    case -108:
                        Integer.parseInt(s);
                        break;
                    case NOM_ID:
                        curatorRecord.nomenclatureId = new ru.albeno.mtrade.MyDatabase.MyID(s);
                        break;
                    case CLIENT_ID:
                        curatorRecord.clientId = new ru.albeno.mtrade.MyDatabase.MyID(s);
                        break;
                    case PRICEPROC:
                        curatorRecord.priceProcent = FormatUtils.parseDouble(s);
                        break;
                    case PRICEADD:
                        curatorRecord.priceAdd = FormatUtils.parseDouble(s);
                        break;
                }
                i++;
            }
        }

        // The last row needs no closing MAGIC line.
        if(i >= 4) {
            ContentValues cv = new ContentValues();
            cv.put("client_id", curatorRecord.clientId.toString());
            cv.put("nomenclature_id", curatorRecord.nomenclatureId.toString());
            cv.put("priceAdd", curatorRecord.priceAdd);
            cv.put("priceProcent", curatorRecord.priceProcent);
            cva[n++] = cv;
            if (n >= N) {
                resolver.bulkInsert(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, cva);
                n = 0;
            }
        }

        if (n > 0) {
            ContentValues cva2[] = new ContentValues[n];
            for (i = 0; i < n; i++)
                cva2[i] = cva[i];
            resolver.bulkInsert(MTradeContentProvider.CLIENTS_PRICE_CONTENT_URI, cva2);
        }
        ContentValues cv = new ContentValues();
        cv.put("param", "CLIENTS_PRICE");
        cv.put("ver", database.clientsPriceVersion);
        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);

        return true;
    }

	/**
	 * Loads stock rests from an XML element; the parser must be on its start tag. Its "ver"
	 * attribute must be an integer or parseInt throws. closeResultWindow selects incremental
	 * loading, where rows are merged and RestsToDelete children remove rows; otherwise the table
	 * is cleared first.
	 */
	static LoadResult loadRests(
			Context context, 
			MyDatabase md,
			XmlPullParser xpp,
			boolean closeResultWindow ) throws IOException, XmlPullParserException {

		ContentResolver cr = context.getContentResolver();

		List<ParseMode> modeStack = new ArrayList<ParseMode>();
        ParseMode mode = ParseMode.E_MODE_RESTS;
		
		final int BUF_SIZE = 1000;        
        int bufCount = 0;
        ContentValues[] values = new ContentValues[BUF_SIZE];
        
        int srcVer;
        
        if(closeResultWindow){ // это инкрементно

			srcVer =
					Integer.parseInt
			(xpp.getAttributeValue(null, "ver"));	

			// A non-negative version not above the stored one means the package is stale, so
			// return before any row is touched.
			if((md.restsVersion >= srcVer) && (srcVer  >= 0)) {			
				return (new DataExchange.LoadResult(false));        				
			}
			// A negative version in an incremental package asks for a full reload. Its absolute
			// value becomes the version and the table is cleared. Delete children are then
			// skipped, since nothing is left to delete. E.g. ver="-42" stores 42.
			if(srcVer < 0){
				srcVer = -srcVer;
				
				md.restsVersion = srcVer;

				// Очищаем остатки
				cr.delete(MTradeContentProvider.RESTS_CONTENT_URI, null, null);
				
				closeResultWindow = false;

			}else{
				md.restsVersion = srcVer;
			}
        }else{
        	// Очищаем остатки
        	cr.delete(MTradeContentProvider.RESTS_CONTENT_URI, null, null);
        	
        	md.restsVersion = Integer.parseInt(xpp.getAttributeValue(null, "ver"));
        }
        
		Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0"));
        
		// Each start tag pushes the current mode and each end tag pops it, so the stack depth
		// follows the nesting below the root. Only direct children of the root are recognized;
		// deeper tags get E_MODE_UNKNOWN and are ignored.
		while (true) {
			
            int eventType;
			eventType = xpp.next();           		

            if (eventType == XmlPullParser.START_TAG) {

                // Текущий режим - в стек, 
            	// а текущий узел - в режим
                modeStack.add(mode);
                
           		String tag = xpp.getName();
           			
           		if((mode==ParseMode.E_MODE_RESTS) && 
           		   tag.equals("RestsToDelete")){

           			mode = ParseMode.E_MODE_REST_TO_DELETE;
           			
					// Для КД - удаляем остаток - чтобы не хранить устаревшие данные
           			if(closeResultWindow){
           				cr.delete(
            				  MTradeContentProvider.RESTS_CONTENT_URI,
            				  "nomenclature_id=? and stock_id=?", 
            				  new String[] {xpp.getAttributeValue(null, "nomenclature_id"),
            						        xpp.getAttributeValue(null, "stock_id")}
           					);
           			}
           		}else if((mode==ParseMode.E_MODE_RESTS) && 
               		   tag.equals("RestsRecord")){

           			mode = ParseMode.E_MODE_REST_RECORD;
           			
           			ContentValues aValues = new ContentValues();
					aValues.clear();
					
	                aValues.put("nomenclature_id",xpp.getAttributeValue(null, "nomenclature_id"));
	                aValues.put("stock_id",xpp.getAttributeValue(null, "stock_id"));
	                // A missing quantity counts as 0.0; a present but non-numeric one throws
	                // NumberFormatException.
	                aValues.put("quantity",
	                		Double.parseDouble(
	                				StringUtils.orDefault(xpp.getAttributeValue(null, "quantity"),"0.0")
	                		)
	                );
	                aValues.put("quantity_reserve",
	                		Double.parseDouble(
	                				StringUtils.orDefault(xpp.getAttributeValue(null, "quantity_reserve"),"0.0")
	                		)
	                )	;                
	                
	                // The buffer array is reused across batches, so slots past bufCount may still
	                // hold rows that were already inserted.
	                values[bufCount] = aValues;
	                
	                bufCount++;
	                
	                // пора проверять буфер
	                if(bufCount >= BUF_SIZE){
	                	// A full buffer is sent whole. With 2350 records: two inserts of 1000
	                	// here, then 350 at the root end tag.
	                	cr.bulkInsert(
		       				    MTradeContentProvider.RESTS_CONTENT_URI,
		       				    values
		       				);
	                	bufCount = 0;
	                }
           			          		
           		}else{
           			
           			mode = ParseMode.E_MODE_UNKNOWN;
           		}
                
           
            }else if (eventType == XmlPullParser.END_TAG) {
            	
    			// Завершающий тег
            	if(mode == ParseMode.E_MODE_RESTS){
            		
            		// остаток буфера выложить в базу
	            	if(bufCount>0){
	            		// Mode is E_MODE_RESTS at an end tag only for the root's own end tag. Only
	            		// the first bufCount slots are copied, because later slots still hold rows
	            		// from an earlier batch that is already inserted.
	            		ContentValues[] valuesFinalBuf = new ContentValues[bufCount];
	            		for(int ii = 0; ii < bufCount; ii++){
	            			valuesFinalBuf[ii] = values[ii];
	            		}
	                	cr.bulkInsert(
			       				    MTradeContentProvider.RESTS_CONTENT_URI,
			       				    valuesFinalBuf
			       				);
	            	}            		
            		
   			        ContentValues aValues = new ContentValues();
					aValues.clear();
				    // The version row is written after all data rows, so it is recorded only once
				    // the whole element has been read.
				    aValues.put("param","RESTS"); 
		            aValues.put("ver", md.restsVersion);
		        	cr.insert(
		        			MTradeContentProvider.VERSIONS_CONTENT_URI,
	       				    aValues
	       				);	            			
            	}
            	
            	// An empty stack means the root's end tag was reached; the parser is left on it.
            	if(modeStack.size()==0){
            		return (new DataExchange.LoadResult(true,ParseMode.E_MODE_RESTS,context.getString(R.string.message_rests_loaded)));
            	}else{
            		mode = modeStack.get(modeStack.size()-1);
            		modeStack.remove(modeStack.size()-1);
            	}
            }
        }
	}	
	
	/**
	 * Writes the locally stored data versions as attributes of a single Versions element, in UTF-8
	 * with indentation.
	 */
	static void writeVersions(
			OutputStream out,
			MyDatabase md
			) throws IOException {
		AppState appState = AppState.getInstance();

        XmlSerializer xmlSerializer = Xml.newSerializer();        
        xmlSerializer.setOutput(out, "UTF-8");
        xmlSerializer.startDocument(null, Boolean.valueOf(true));
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
      
        // header
        xmlSerializer.startTag(null, "Versions");

        
        xmlSerializer.attribute(null, "mtrade_version", String.format("%d", appState.config.mtradeVersion));	        		
        xmlSerializer.attribute(null, "nomenclature_version", String.format("%d", appState.config.exportVersion(md.nomenclatureVersion)));
        xmlSerializer.attribute(null, "clients_version", String.format("%d", appState.config.exportVersion(md.clientsVersion)));
        xmlSerializer.attribute(null, "rests_version", String.format("%d", appState.config.exportVersion(md.restsVersion)));
        xmlSerializer.attribute(null, "saldo_version", String.format("%d", appState.config.exportVersion(md.saldoVersion)));
        xmlSerializer.attribute(null, "curators_version", String.format("%d", appState.config.exportVersion(md.curatorsVersion)));
        // Exactly one price version attribute is written. Simple discounts when client prices are on
        // with agreementsEnabled, contractsEnabled or distrPointsEnabled, client prices when only
        // client prices are on, curator prices otherwise.
        if(appState.config.clientPricesEnabled){
	        if(appState.config.agreementsEnabled || appState.config.contractsEnabled || appState.config.distrPointsEnabled){
	        	 xmlSerializer.attribute(null, "simple_discounts_version", String.format("%d", appState.config.exportVersion(md.simpleDiscountsVersion)));
	        }else{
	            xmlSerializer.attribute(null, "clients_price_version", String.format("%d", appState.config.exportVersion(md.clientsPriceVersion)));
	        }
        }else{
            xmlSerializer.attribute(null, "curators_price_version", String.format("%d", appState.config.exportVersion(md.curatorsPriceVersion)));	        		
        }
        
        xmlSerializer.attribute(null, "agents_version", String.format("%d", appState.config.exportVersion(md.agentsVersion)));
        xmlSerializer.attribute(null, "pricetypes_version", String.format("%d", appState.config.exportVersion(md.priceTypesVersion)));
        xmlSerializer.attribute(null, "prices_version", String.format("%d", appState.config.exportVersion(md.pricesVersion)));
        xmlSerializer.attribute(null, "distr_points_version", String.format("%d", appState.config.exportVersion(md.distrPointsVersion)));
        xmlSerializer.attribute(null, "agreements_version", String.format("%d", appState.config.exportVersion(md.agreementsVersion)));
        xmlSerializer.attribute(null, "stocks_version", String.format("%d", appState.config.exportVersion(md.stocksVersion)));
        xmlSerializer.attribute(null, "organizations_version", String.format("%d", appState.config.exportVersion(md.organizationsVersion)));
        xmlSerializer.attribute(null, "sales_loaded_version", String.format("%d", appState.config.exportVersion(md.salesLoadedVersion)));
        xmlSerializer.attribute(null, "saldo_extended_version", String.format("%d", appState.config.exportVersion(md.saldoExtendedVersion)));
      
        // These attributes are written only when equipmentEnabled, placesEnabled, agreementsEnabled
        // or distrPointsEnabled is set.
        // sent_count is written as is, without exportVersion.
        if(appState.config.equipmentEnabled || 
           appState.config.placesEnabled ||
           appState.config.agreementsEnabled ||
           appState.config.distrPointsEnabled){
        	
            xmlSerializer.attribute(null, "vicarious_power_version", String.format("%d", appState.config.exportVersion(md.vicariousPowerVersion)));	        		        	
            xmlSerializer.attribute(null, "sent_count", String.format("%d", md.sentCount));
            xmlSerializer.attribute(null, "distribs_contracts_version", String.format("%d", appState.config.exportVersion(md.distribsContractsVersion)));	 
            xmlSerializer.attribute(null, "equipment_version", String.format("%d", appState.config.exportVersion(md.equipmentVersion)));	 
            xmlSerializer.attribute(null, "equipment_rests_version", String.format("%d", appState.config.exportVersion(md.equipmentRestsVersion)));	 
            xmlSerializer.attribute(null, "agreements30_version", String.format("%d", appState.config.exportVersion(md.agreements30Version)));	        		        	
            xmlSerializer.attribute(null, "prices_agreements30_version", String.format("%d", appState.config.exportVersion(md.pricesAgreements30Version)));	        		        	
            xmlSerializer.attribute(null, "routes_version", String.format("%d", appState.config.exportVersion(md.routesVersion)));
            xmlSerializer.attribute(null, "routes_dates_version", String.format("%d", appState.config.exportVersion(md.routesDatesVersion)));
        }
 
        xmlSerializer.endTag(null, "Versions");

        xmlSerializer.endDocument();
        xmlSerializer.flush();
	}		
	
	/**
	 * Loads curators from a line-based text package. The first non-empty line is the version. The
	 * second must be an integer and is not kept, and further lines are ignored until the first
	 * "@@@". Each "@@@" starts a record of five lines: id, isFolder, parent id, code, descr.
	 * Always returns true.
	 */
	static boolean loadCurators(
			ContentResolver cr,
			MyDatabase md,
			final String aDataPackage,
			boolean closeResultWindow) {
		
		// проверить на "@@@#" - удаление одной строки
			
		if(!closeResultWindow){  
			cr.delete(
					MTradeContentProvider.CURATORS_CONTENT_URI,
					null,
					null
	        );
		}
		
		MyDatabase.CuratorRecord curatorRec= new MyDatabase.CuratorRecord();

	    String[] linesS = aDataPackage.split("\n");

		boolean bCancel = false;
		int state = -109;
		
	    for(String stringToParse : linesS){

	        if(bCancel)break;
	        
	        // Dropping CR lets CRLF packages parse the same as LF ones.
	        stringToParse = stringToParse.replace("\r", "");
	        
	    	// Empty lines are skipped only before the version line. Later, an empty line is a
	    	// field value, such as an empty code.
	    	if(stringToParse.isEmpty() && state == -109) continue; 
	    	
	    	if(stringToParse.equals("@@@")){
       			
       			// A record is stored only when all five fields were read and isFolder is 1 or 2.
       			// The record object is reused, so the state check keeps an incomplete record from
       			// being stored with fields left over from the previous one.
       			if(((state>=5) && (curatorRec.isFolder == 2)) || (state>=5) && (curatorRec.isFolder==1)){
       				           				
       		        ContentValues values = new ContentValues();        			// Записываем значения в соответствующие поля:
       			    values.put("id", curatorRec.id.value);
       			    values.put("parent_id", curatorRec.parentId.value);
       			    values.put("isFolder", curatorRec.isFolder);
       			    values.put("code", curatorRec.code);
       			    values.put("descr", curatorRec.descr);

       				// вставляем строку в  базу
       				cr.insert(
       				    MTradeContentProvider.CURATORS_CONTENT_URI,
       				    values
       				);       				
       			}
    			
       			state = 0;
	    		
       			continue;
	    	}
	    	
    		// In incremental mode, "@@@#" in any case followed by an id deletes that curator.
    		// Outside it, such a line is read as an ordinary field. The exact "@@@" separator is
    		// handled above and never reaches here.
    		if(closeResultWindow && stringToParse.length() > 4 && 
    		   stringToParse.substring(0, 4).equalsIgnoreCase("@@@#")){
    			// удалить строку с конкретным UUID
				cr.delete(
						MTradeContentProvider.CURATORS_CONTENT_URI,
					    "id=?",
					    new String[] {
					    		stringToParse.substring(4)
					    }
				);
				state = 0;
				continue;				
	    	}    	

	        // States -107 to -1 have no case, so those lines are only counted until the first
	        // "@@@" resets state to 0.
	        switch(state){
	        case -109:
	        	
	        	if( closeResultWindow ){ // это инкрементно
	        		
	        		int srcVer = Integer.parseInt(stringToParse);
	        		
	    			// On a stale version bCancel ends the loop. The version row below is still
	    			// written with the unchanged stored version.
	    			if((md.curatorsVersion >= srcVer) && (srcVer  >= 0)) {			
	    				bCancel = true;
	    				break;
	    			}
	    			
	    			if(srcVer < 0){    					
	    				srcVer = -srcVer;
	    				
	    				md.curatorsVersion = srcVer;

	    				// Очищаем базу
	    				cr.delete(MTradeContentProvider.CURATORS_CONTENT_URI, null, null);
	    				
	    				closeResultWindow = false;

	    			}else{
	    				md.curatorsVersion = srcVer;				
	    			}
	        	}else{
	    			md.curatorsVersion = Integer.parseInt(stringToParse);	        	
	        	}
	            break;
	            
	        case -108:
	        	
	        	 Integer.parseInt(stringToParse);
	        	        	
	            break;

	        case 0:
				curatorRec.id = new MyDatabase.MyID(stringToParse); 
	            break;
	            
	        case 1:	        	
				curatorRec.isFolder = Integer.parseInt(stringToParse); 
	            break;
	            
	        case 2:	        	
				curatorRec.parentId = new MyDatabase.MyID(stringToParse); 
	            // An empty parent id is replaced by a default MyID.
	            if(curatorRec.parentId.isEmpty()){
	            	curatorRec.parentId = new MyDatabase.MyID();
	            }
	            break;
	            
	        case 3:
	        	curatorRec.code = new String(stringToParse);
	            break;
	        case 4:	        	
	        	curatorRec.descr = new String(stringToParse);
	            break;
	        }
	        
	        state++;
	    }
	    
   		// The last record may have no trailing "@@@", so it is stored here under the same rule.
   		if(((state>=5) && (curatorRec.isFolder == 2)) || (state>=5) && (curatorRec.isFolder==1)){
				
	        ContentValues values = new ContentValues();        			// Записываем значения в соответствующие поля:
		    values.put("id", curatorRec.id.value);
		    values.put("parent_id", curatorRec.parentId.value);
		    values.put("isFolder", curatorRec.isFolder);
		    values.put("code", curatorRec.code);
		    values.put("descr", curatorRec.descr);

			// вставляем строку в  базу
			cr.insert(
				    MTradeContentProvider.CURATORS_CONTENT_URI,
				    values
				);        			
		}
	    
    	ContentValues values = new ContentValues();

    	values.put("param", "CURATORS");    	
        values.put("ver", md.curatorsVersion);
    	cr.insert(
    			MTradeContentProvider.VERSIONS_CONTENT_URI,
				    values
				);	            			
			
		return true;
	}	
	
	/**
	 * Same protocol as loadRests, for route dates, with a buffer of 300. Records take route_id and
	 * store the "date" attribute as route_date. Delete children match on route_id and route_date.
	 */
	static LoadResult loadRouteDates(
			Context context, 
			MyDatabase md,
			XmlPullParser xpp,
			boolean closeResultWindow ) throws IOException, XmlPullParserException {

		int srcVer;
		boolean incrementalLoading = closeResultWindow;
		ContentResolver cr = context.getContentResolver();

		List<ParseMode> modeStack = new ArrayList<ParseMode>();
        ParseMode mode = ParseMode.E_MODE_ROUTE_DATES;

		final int BUF_SIZE = 300;
        int bufCount = 0;
        ContentValues[] values = new ContentValues[BUF_SIZE];

        if(incrementalLoading){ // это инкрементно

			srcVer =
					Integer.parseInt
							(xpp.getAttributeValue(null, "ver"));

			if((md.routesDatesVersion >= srcVer) && (srcVer  >= 0)) {
				return (new DataExchange.LoadResult(false));
			}
			// A negative version means a full reload. incrementalLoading turns false so delete
			// children are skipped, while closeResultWindow keeps its value.
			if(srcVer < 0){
				srcVer = -srcVer;

				md.routesDatesVersion = srcVer;

				// Очищаем даты маршрутов
				cr.delete(MTradeContentProvider.ROUTES_DATES_CONTENT_URI, null, null);

				incrementalLoading = false;

			}else{
				md.routesDatesVersion = srcVer;
			}
		}else{
			// Очищаем даты маршрутов
			cr.delete(MTradeContentProvider.ROUTES_DATES_CONTENT_URI, null, null);

			md.routesDatesVersion = Integer.parseInt(xpp.getAttributeValue(null, "ver"));
		}

		Integer.parseInt(StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0"));

		while (true) {

			int eventType;
			eventType = xpp.next();

			if (eventType == XmlPullParser.START_TAG) {

				// Текущий режим - в стек,
				// а текущий узел - в режим
				modeStack.add(mode);

				String tag = xpp.getName();

				if((mode==ParseMode.E_MODE_ROUTE_DATES) &&
						tag.equals("RouteDateToDelete")){

					mode = ParseMode.E_MODE_ROUTE_DATE_TO_DELETE;

					// Для КД - удаляем дату маршрута - чтобы не хранить устаревшие данные
					if(incrementalLoading){
						cr.delete(
								MTradeContentProvider.ROUTES_DATES_CONTENT_URI,
								"route_id=? and route_date=?",
								new String[] {xpp.getAttributeValue(null, "route_id"),
										xpp.getAttributeValue(null, "route_date")}
						);
					}
				}else if((mode==ParseMode.E_MODE_ROUTE_DATES) &&
						tag.equals("RouteDate")){

					mode = ParseMode.E_MODE_ROUTE_DATE_RECORD;

					ContentValues aValues = new ContentValues();
					aValues.clear();

					aValues.put("route_id",xpp.getAttributeValue(null, "route_id"));
					aValues.put("route_date",xpp.getAttributeValue(null, "date"));

					values[bufCount] = aValues;

					bufCount++;

					// пора проверять буфер
					if(bufCount >= BUF_SIZE){
						cr.bulkInsert(
								MTradeContentProvider.ROUTES_DATES_CONTENT_URI,
								values
						);
						bufCount = 0;
					}

				}else{

					mode = ParseMode.E_MODE_UNKNOWN;
				}


			}else if (eventType == XmlPullParser.END_TAG) {

				// Завершающий тег
				if(mode == ParseMode.E_MODE_ROUTE_DATES){

					// остаток буфера выложить в базу
					if(bufCount>0){
						// Only the first bufCount slots are copied; later slots hold rows from an
						// earlier batch that was already inserted.
						ContentValues[] valuesFinalBuf = new ContentValues[bufCount];
						for(int ii = 0; ii < bufCount; ii++){
							valuesFinalBuf[ii] = values[ii];
						}
						cr.bulkInsert(
								MTradeContentProvider.ROUTES_DATES_CONTENT_URI,
								valuesFinalBuf
						);
					}

					ContentValues aValues = new ContentValues();
					aValues.clear();
					aValues.put("param","ROUTES_DATES");
					aValues.put("ver", md.routesDatesVersion);
					cr.insert(
							MTradeContentProvider.VERSIONS_CONTENT_URI,
							aValues
					);
				}

				// An empty stack means this is the root's end tag.
				if(modeStack.size()==0){
					return (new DataExchange.LoadResult(true,ParseMode.E_MODE_ROUTE_DATES,
							context.getString(R.string.message_routes_dates_loaded)));
				}else{
					mode = modeStack.get(modeStack.size()-1);
					modeStack.remove(modeStack.size()-1);
				}
			}
		}
	}

	/**
	 * recID 0 means there is no order row, so nothing is updated. The update is also skipped
	 * when no column values are built from arrayNewsValues.
	 */
	static void updateOrderRecord(
			ContentResolver cr, 
			MyDatabase.OrderRecord rec,
			long recID,
			String[] arrayNewsValues) {

		if(recID==0){
			return;
		}
		
		ContentValues values = 
				buildValuesFromFields(rec, arrayNewsValues);
		
		if(values.size() > 0){
			
       		cr.update(
       				MTradeContentProvider.ORDERS_CONTENT_URI,
       				values,
       				"_id=?",
       				new String[] {Long.toString(recID)}
       		);
		}
	}	
	
	/**
	 * Loads curator prices from a line-based package with the same header and "@@@" rules as
	 * loadCurators. Each record has four lines: nomenclature id, curator id, percent, added price.
	 * Rows go through a reused buffer of 300. Always returns true.
	 */
	static boolean loadCuratorPrices(
				ContentResolver cr,
				MyDatabase md,
				final String aDataPackage,
				boolean closeResultWindow) {
		
		final int BUF_SIZE = 300;
	        
        ContentValues[] values = new ContentValues[BUF_SIZE];

        if(!closeResultWindow){
        	// Очищаем цены кураторов
        	cr.delete(
					MTradeContentProvider.CURATORS_PRICE_CONTENT_URI,
					null,
					null);        	
        }
	
		MyDatabase.CuratorPriceRecord curatorPriceRec= new MyDatabase.CuratorPriceRecord();

	    String[] linesS = aDataPackage.split("\n");

		boolean bCancel = false;
		int state = -109;
        int bufCount = 0;             

	    for(String stringToParse : linesS){

	        if(bCancel)break;
	        
	        stringToParse = stringToParse.replace("\r", "");	        
	        
	    	if(stringToParse.isEmpty() && state == -109) continue; 
	    	
	    	if(stringToParse.equals("@@@")){
	    		
	    		
       			// state>=4 means all four fields of the current record were read.
       			if(state>=4){
       				
       				ContentValues aValues = new ContentValues();        			// Записываем значения в соответствующие поля:
       			    aValues.put("curator_id", curatorPriceRec.curatorId.toString());
       			    aValues.put("nomenclature_id", curatorPriceRec.nomenclatureId.toString());       			    
       			    aValues.put("priceAdd", curatorPriceRec.priceAdd);
       			    aValues.put("priceProcent", curatorPriceRec.priceProcent);

       			    values[bufCount] = aValues;
	                
	                bufCount++;
	                
	                // пора проверять буфер
	                if(bufCount >= BUF_SIZE){
	                	cr.bulkInsert(
	                			MTradeContentProvider.CURATORS_PRICE_CONTENT_URI,
		       				    values
		       				);
	                	bufCount = 0;
	                }	       				
       			}
    			
       			state = 0;
	    		
       			continue;
	    	}
	    	
    		// A delete line holds two fixed-width ids, nomenclature then curator. Each is either
    		// 36 characters (76 in total with the prefix) or 9 characters (22 in total). Any other
    		// length is ignored.
    		if(closeResultWindow && stringToParse.length() > 4 && 
    		   stringToParse.substring(0, 4).equalsIgnoreCase("@@@#")){
    			// удалить строку по паре идентификаторов номенклатуры и куратора
    			if(stringToParse.length()==(4+36+36)){
	    			cr.delete(
	    					MTradeContentProvider.CURATORS_PRICE_CONTENT_URI,
						    "nomenclature_id=? and curator_id=?",
						    new String[] {
						    		stringToParse.substring(4, 4+36),
						    		stringToParse.substring(4+36, 4+36+36),
						    }
					);
    			}else if(stringToParse.length()==(4+9+9)){
	    			cr.delete(
	    					MTradeContentProvider.CURATORS_PRICE_CONTENT_URI,
						    "nomenclature_id=? and curator_id=?",
						    new String[] {
						    		stringToParse.substring(4, 4+9),
						    		stringToParse.substring(4+9, 4+9+9),
						    }
					);    				
    			}
				state = 0;
				continue;				
	    	}    	

	        switch(state){
	        case -109:
	        	
	        	if(closeResultWindow){ // это инкрементно
	        		int srcVer = Integer.parseInt(stringToParse);	        				
    				
					if((md.curatorsPriceVersion >= srcVer) && (srcVer  >= 0)) {			
						bCancel = true;    					
						break;
					}
					if(srcVer < 0){
						
						srcVer = -srcVer;
						md.curatorsPriceVersion = srcVer;

						// Очищаем цены кураторов
						cr.delete(MTradeContentProvider.CURATORS_PRICE_CONTENT_URI, null, null);						

						closeResultWindow = false;

					}else{
						md.curatorsPriceVersion = srcVer;				
					}	
					
	        	}else{
	        		md.curatorsPriceVersion = 
    					Integer.parseInt(stringToParse);
	        	}    			
	            break;
	        case -108:
	        	 Integer.parseInt(stringToParse);
	            break;
	        case 0:
	        	curatorPriceRec.nomenclatureId = new MyDatabase.MyID(stringToParse); 
	            break;
	        case 1:
	        	
	        	curatorPriceRec.curatorId = new MyDatabase.MyID(stringToParse); 
	            break;	            
	            
	        case 2:
	        	curatorPriceRec.priceProcent = 
					FormatUtils.parseDouble(stringToParse);	            
	            break;
	        case 3:	        	
	        	curatorPriceRec.priceAdd = 
					FormatUtils.parseDouble(stringToParse);
				break;
	        }
	        
	        state++;
	    }
    	    	
	    if(state>=4){
			
			ContentValues aValues = new ContentValues();        			// Записываем значения в соответствующие поля:
		    aValues.put("curator_id", curatorPriceRec.curatorId.toString());
		    aValues.put("nomenclature_id", curatorPriceRec.nomenclatureId.toString());       			    
		    aValues.put("priceAdd", curatorPriceRec.priceAdd);
		    aValues.put("priceProcent", curatorPriceRec.priceProcent);

		    // The last record may fill the buffer and flush it whole, leaving bufCount 0 for the
		    // step below.
		    values[bufCount] = aValues;
            
            bufCount++;
            
            // пора проверять буфер
            if(bufCount >= BUF_SIZE){
            	cr.bulkInsert(
            			MTradeContentProvider.CURATORS_PRICE_CONTENT_URI,
	       				    values
	       				);
            	bufCount = 0;
            }	       				
		}
    	   
    	// остаток буфера выложить в базу
    	if(bufCount>0){
    		// Copy only the first bufCount slots; the rest are stale rows from earlier batches.
    		ContentValues[] valuesFinalBuf = new ContentValues[bufCount];
    		for(int ii = 0; ii < bufCount; ii++){
    			valuesFinalBuf[ii] = values[ii];
    		}
        	cr.bulkInsert(
        			MTradeContentProvider.CURATORS_PRICE_CONTENT_URI,
				    valuesFinalBuf
				);	    			        		
    	}
    	
    	// This version row is written even when a stale package cancelled the load.
    	ContentValues values1 = new ContentValues();

        values1.put("param", "CURATORS_PRICE");    	
        values1.put("ver", md.curatorsPriceVersion);
		
    	cr.insert(
    			MTradeContentProvider.VERSIONS_CONTENT_URI,
				    values1
				);	            			
		
		return true;
	}	
	
	

/**
 * Writes one order line, keyed by order_id plus lineno: it updates the matching row, and inserts
 * only when the update touched no row.
 */
static void upsertOrderLine(ContentResolver resolver, long order_id, MyDatabase.OrderRecord order_rec, MyDatabase.OrderLine order_line) {
	ContentValues cv = new ContentValues();
    cv.put("order_id", Long.toString(order_id));
    cv.put("nomenclature_id", order_line.nomenclatureId.toString());
    cv.put("client_id", order_rec.client_id.toString());
	cv.put("quantity_requested", order_line.quantityRequested);
	cv.put("quantity", order_line.quantity);
    cv.put("price", order_line.price);
    cv.put("total", order_line.total);
    cv.put("discount", order_line.discount);
    cv.put("k", order_line.coefficient);
    cv.put("ed", order_line.ed);
    cv.put("shipping_time", order_line.shippingTime);
    cv.put("comment_in_line", order_line.commentInLine);
    cv.put("lineno", order_line.lineno);

	if (resolver.update(MTradeContentProvider.ORDERS_LINES_CONTENT_URI, cv, "order_id=? and lineno=?",
			new String[] { Long.toString(order_id), Long.toString(order_line.lineno) } ) == 0) {
		resolver.insert(MTradeContentProvider.ORDERS_LINES_CONTENT_URI, cv);
	}
}

    /**
     * Imports distribution points from line-based text: a version line, a second numeric header
     * line, then records. Each record starts after an "@@@" line and gives one field per line in
     * the order id, owner, code, descr, address, phones, contacts, price type. Full format
     * replaces the table. Short format is incremental and may carry "@@@#<id>" lines that delete
     * single rows. Always returns true.
     */
    static boolean importDistrPoints(ContentResolver resolver, MyDatabase database, String distrPoints, boolean shortFormat) {
        boolean finished = false;
        // Parser state: -109 expects the version line and -108 the second header line. 0..7 are
        // record fields. Values from -107 to -1 match no case, so header lines after the second
        // are ignored until the first "@@@".
        int parameter = -109;
        int batchIdx = 0;
        int parsedVersion = 0;
        final int batchSize = 300;
        // Rows are sent to bulkInsert in batches of 300.
        ContentValues[] cvs = new ContentValues[batchSize];
        // The same record object is reused and never reset, so a field line that is missing keeps
        // the previous record's value.
        MyDatabase.DistrPointRecord rec = new MyDatabase.DistrPointRecord();

        if (!shortFormat) {
            resolver.delete(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, null, null);
        }

        String[] arr = distrPoints.split("\n");
        for (String el:arr) {
            if (finished)
                break;
            if (el != null) {
                el = el.replace("\r", "");
            }
            // Blank lines are skipped only before the version line. Inside a record a blank line
            // is a field value, for example an empty address.
            if (el.isEmpty() && (parameter==-109))
                continue;
            // "@@@" closes the record being read, if it got far enough, and starts the next one.
            if (el.equals("@@@")) {
                if (parameter >= 7)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("id", rec.id.value);
                    cv.put("owner_id", rec.ownerId.value);
                    cv.put("code", rec.code);
                    cv.put("descr", rec.descr);
                    cv.put("address", rec.address);
                    cv.put("phones", rec.phones);
                    cv.put("contacts", rec.contacts);
                    cv.put("price_type_id", rec.priceTypeId.value);

                    cvs[batchIdx] = cv;
                    batchIdx++;
                    if (batchIdx >= batchSize) {
                        resolver.bulkInsert(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, cvs);
                        batchIdx = 0;
                    }
                }
                parameter = 0;
            } else if (shortFormat && (el.length()>4) && el.substring(0,4).equals("@@@#")) {
                resolver.delete(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, "id=?", new String[] { el.substring(4, el.length()) } );
                parameter = 0;
            } else {
                switch (parameter) {
                    case -109: {
                        if (shortFormat) {
                            // A non-numeric version line throws NumberFormatException out of this
                            // method. In full format the table has already been emptied by then.
                            parsedVersion=Integer.parseInt(el);
                            // A non-negative version no newer than the stored one means the data
                            // is already current, so the rest is skipped. For example, stored 12
                            // and received 12 stops here.
                            if ((database.distrPointsVersion >= parsedVersion) && (parsedVersion >= 0)) {
                                finished = true;
                            } else if (parsedVersion < 0) {
                                parsedVersion = -parsedVersion;
                                database.distrPointsVersion = parsedVersion;
                                resolver.delete(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, null, null);
                                shortFormat = false;
                            } else {
                                database.distrPointsVersion = parsedVersion;
                            }
                        } else {
                            database.distrPointsVersion = Integer.parseInt(el);
                        }

                    } break;
                    case -108: {
                        // second header line is only checked to be a number
                        Integer.parseInt(el);
                    } break;
                    case 0: {
                        rec.id = new MyDatabase.MyID(el);
                    } break;
                    case 1: {
                        rec.ownerId = new MyDatabase.MyID(el);
                    } break;
                    case 2: {
                        rec.code = new String(el);
                    } break;
                    case 3: {
                        rec.descr = new String(el);
                    } break;
                    case 4: {
                        rec.address = new String(el);
                    } break;
                    case 5: {
                        rec.phones = new String(el);
                    } break;
                    case 6: {
                        rec.contacts = new String(el);
                    } break;
                    case 7: {
                        rec.priceTypeId = new MyDatabase.MyID(el);
                    } break;
                }
                parameter++;
            }
        }

        // The last record has no closing "@@@", so it is flushed here.
        if (parameter >= 7)
        {
            ContentValues cv = new ContentValues();
            cv.put("id", rec.id.value);
            cv.put("owner_id", rec.ownerId.value);
            cv.put("code", rec.code);
            cv.put("descr", rec.descr);
            cv.put("address", rec.address);
            cv.put("phones", rec.phones);
            cv.put("contacts", rec.contacts);
            cv.put("price_type_id", rec.priceTypeId.value);

            cvs[batchIdx] = cv;
            batchIdx++;
            if (batchIdx >= batchSize) {
                resolver.bulkInsert(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, cvs);
                batchIdx = 0;
            }
        }

        // The batch array still holds rows from the previous full batch beyond batchIdx, so only
        // the first batchIdx entries are copied out and sent.
        if (batchIdx > 0) {
            ContentValues[] toInsert = new ContentValues[batchIdx];
            for (int i=0; i<batchIdx; i++) {
                toInsert[i] = cvs[i];
            }
            resolver.bulkInsert(MTradeContentProvider.DISTR_POINTS_CONTENT_URI, toInsert);
        }

        // The version row is written even when the short-format check stopped the import early.
        ContentValues cv = new ContentValues();
        cv.put("param", "D_POINTS");
        cv.put("ver", database.distrPointsVersion);
        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);

        return true;
    }

/**
 * Collects the uid of each SalesHistoryHeaderRecord found directly inside the element the parser
 * is on, and returns that element's "ver" attribute, or -1 when it is absent. Tags with other
 * names switch to unknown mode, so records nested inside them are not collected.
 */
static int parseSalesHistoryHeaders(Context context, MyDatabase db, XmlPullParser xpp, ArrayList<UUID> headers) throws XmlPullParserException, IOException {
    ContentResolver resolver = context.getContentResolver();

    List<DataExchange.ParseMode> parseModesStack = new ArrayList<>();
    DataExchange.ParseMode parse_mode = DataExchange.ParseMode.E_MODE_SALES_HISTORY_HEADERS;
    String s;

    s = StringUtils.orDefault(xpp.getAttributeValue(null, "ver"), "-1");
    int version;
    version = Integer.parseInt(s);

    while (true)
    {
        int eventType = xpp.next();

        if (eventType == XmlPullParser.START_TAG)
        {
            // Each start tag pushes the enclosing mode, and the matching end tag pops it back.
            // This is how nesting depth is tracked without counting.
            parseModesStack.add(parse_mode);

            String tag_name = xpp.getName();
            if ((parse_mode == DataExchange.ParseMode.E_MODE_SALES_HISTORY_HEADERS) && tag_name.equals("SalesHistoryHeaderRecord"))
            {
                parse_mode = DataExchange.ParseMode.E_MODE_SALES_HISTORY_HEADERS_RECORD;
                // A missing or malformed uid attribute makes UUID.fromString throw.
                UUID uid = UUID.fromString( xpp.getAttributeValue(null, "uid"));
                headers.add(uid);
            }
            else
                parse_mode = DataExchange.ParseMode.E_MODE_UNKNOWN;

        }
        else if (eventType == XmlPullParser.END_TAG)
        {
            // An end tag with an empty stack is the container's own end tag, so parsing stops
            // there.
            if (parseModesStack.size() == 0)
                return version;

            parse_mode = parseModesStack.get(parseModesStack.size()-1);
            parseModesStack.remove(parseModesStack.size()-1);
        }
    }
}

    /**
     * Rebuilds CATALOGUE_GROUPS from folder rows of NOMENCLATURE, in depth-first tree order, with
     * each row's chain of ancestor ids in level0_id..level8_id.
     */
    public static void loadCatalogueGroups(ContentResolver resolver, Resources resources, String rootId) {

        List<String> descriptions = new ArrayList<>();
        resolver.delete(MTradeContentProvider.CATALOGUE_GROUPS_URI, null, null);

        class CatalogueItem {
            String descr;
            String id;
            String parentId;
            int level;
        }

        String[] nomenclatureQuery = { "_id", "id", "parent_id", "descr" };
        Cursor cursor;

        List<CatalogueItem> items = new ArrayList<>();
        if (AppState.getInstance().config.sortByOrder) {
            cursor = resolver.query(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, nomenclatureQuery, "isFolder=1", null, "order_for_sorting, descr");
        } else {
            cursor = resolver.query(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, nomenclatureQuery, "isFolder=1", null, "descr");
        }

        if (cursor != null) {
            int descrIdx = cursor.getColumnIndex("descr");
            int idIdx = cursor.getColumnIndex("id");
            int parentIdIdx = cursor.getColumnIndex("parent_id");
            int rowidIdx = cursor.getColumnIndex("_id");

            int idx, idx2;

            {//for fake top element
                CatalogueItem item = new CatalogueItem();
                item.descr = resources.getString(R.string.catalogue_all);
                item.id = null;
                item.parentId = null;
                item.level = 0;
                items.add(item);
            }

            {
                // Root node: top-level folders are those whose parent_id equals this id string
                // exactly, spaces included. It has level 0, so it fills level0_id for every row
                // written after it.
                CatalogueItem item = new CatalogueItem();
                item.descr = resources.getString(R.string.catalogue_node);
                item.id = "     0   ";
                item.parentId = "";
                item.level = 0;
                items.add(item);
            }

            while (cursor.moveToNext()) {
                String descr = cursor.getString(descrIdx);
                String id = cursor.getString(idIdx);
                String parentId = cursor.getString(parentIdIdx);
                String rowid = cursor.getString(rowidIdx);

                CatalogueItem item = new CatalogueItem();
                item.descr = descr;
                item.id = id;
                item.parentId = parentId;
                item.level = 0;
                items.add(item);
            }
            cursor.close();

            // move children directly after their parent and set their level
            for (idx = 1; idx < items.size(); idx++) {
                idx2 = idx + 1;
                for (int idx3 = idx + 1; idx3 < items.size(); idx3++) {
                    if (items.get(idx3).parentId.equals(items.get(idx).id)) {
                        items.get(idx3).level = items.get(idx).level + 1;

                        // Inserting at idx2, which is never past idx3, shifts the original entry
                        // up by one, so it is removed at idx3+1. The element now at idx3 was
                        // already examined, so none is skipped.
                        items.add(idx2, items.get(idx3));
                        items.remove(idx3 + 1);
                        idx2++;
                    }
                }
            }

            // Holds the id of the current ancestor at each depth. Only depths 0..8 are stored, and
            // deeper levels get no slot.
            String[] levels_ids = new String[9];
            int oldLevel = -1;
            ContentValues[] cvs = null;
            if (items.size() > 1) {
                cvs = new ContentValues[items.size()-1];
            }


            for (int i = 0; i < items.size(); i++) {
                CatalogueItem item = items.get(i);

                int level = item.level;
                String s = "";
                for (int i2 = 1; i2 < level; i2++)
                    s += " ";
                if (level > 0)
                    s += "> ";
                s += item.descr;
                descriptions.add(s);
                if (i > 0) {
                    // If the level jumps down by more than one, the skipped slots are filled with
                    // this item's own id.
                    while (true) {
                        oldLevel++;
                        if (oldLevel < level)
                        {
                            if (oldLevel < 9)
                                levels_ids[oldLevel] = item.id;
                            else
                                break;
                        }
                        else
                            break;
                    }

                    if (level < 9)
                        levels_ids[level] = item.id;

                    ContentValues cv = new ContentValues();
                    cv.put("id", item.id);
                    cv.put("ord_idx", i);
                    cv.put("groupDescr", item.descr);
                    cv.put("level", item.level);
                    // Slots deeper than this item may still hold ids from an earlier branch. The
                    // level checks write null for those instead.
                    cv.put("level0_id", (item.level >= 0)?levels_ids[0]:null);
                    cv.put("level1_id", (item.level >= 1)?levels_ids[1]:null);
                    cv.put("level2_id", (item.level >= 2)?levels_ids[2]:null);
                    cv.put("level3_id", (item.level >= 3)?levels_ids[3]:null);
                    cv.put("level4_id", (item.level >= 4)?levels_ids[4]:null);
                    cv.put("level5_id", (item.level >= 5)?levels_ids[5]:null);
                    cv.put("level6_id", (item.level >= 6)?levels_ids[6]:null);
                    cv.put("level7_id", (item.level >= 7)?levels_ids[7]:null);
                    cv.put("level8_id", (item.level >= 8)?levels_ids[8]:null);

                    // The row index is shifted by one because item 0 is not stored, while ord_idx
                    // keeps the list position, so the first stored row has ord_idx 1.
                    cvs[i-1] = cv;

                    oldLevel = level;
                }
            }

            if (cvs != null)
            {
                resolver.bulkInsert(MTradeContentProvider.CATALOGUE_GROUPS_URI, cvs);
            }
        }
    }

    /**
     * Same line format and version rules as importDistrPoints, with the fields id, code, descr and
     * position. Rows are inserted one at a time, and a non-numeric position throws
     * NumberFormatException.
     */
    static boolean importDistribContracts(ContentResolver resolver, MyDatabase database, String distribContracts, boolean shortFormat) {
        boolean finished = false;
        int parameter = -109;

        MyDatabase.DistribContractRecord rec = new MyDatabase.DistribContractRecord();

        if (!shortFormat) {
            resolver.delete(MTradeContentProvider.DISTRIBS_CONTRACTS_CONTENT_URI, null, null);
        }

        String[] arr = distribContracts.split("\n");
        for (String el:arr) {
            if (finished)
                break;
            if (el != null) {
                el = el.replace("\r", "");
            }
            if (el.isEmpty() && (parameter==-109))
                continue;
            if (el.equals("@@@")) {
                if (parameter >= 3)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("id", rec.id.value);
                    cv.put("code", rec.code);
                    cv.put("descr", rec.descr);
                    cv.put("position", rec.position);

                    resolver.insert(MTradeContentProvider.DISTRIBS_CONTRACTS_CONTENT_URI, cv);
                }
                parameter = 0;
            } else if (shortFormat && (el.length()>4) && el.substring(0,4).equals("@@@#")) {
                resolver.delete(MTradeContentProvider.DISTRIBS_CONTRACTS_CONTENT_URI, "id=?", new String[] { el.substring(4, el.length()) } );
                parameter = 0;
            } else {
                switch (parameter) {
                    case -109: {
                        if (shortFormat) {
                            int parsedVersion=Integer.parseInt(el);
                            if ((database.distribsContractsVersion >= parsedVersion) && (parsedVersion >= 0)) {
                                finished = true;
                            } else if (parsedVersion < 0) {
                                parsedVersion = -parsedVersion;
                                database.distribsContractsVersion = parsedVersion;
                                resolver.delete(MTradeContentProvider.DISTRIBS_CONTRACTS_CONTENT_URI, null, null);
                                shortFormat = false;
                            } else {
                                database.distribsContractsVersion = parsedVersion;
                            }
                        } else {
                            database.distribsContractsVersion = Integer.parseInt(el);
                        }
                    } break;
                    case -108: {
                        // second header line is only checked to be a number
                        Integer.parseInt(el);
                    } break;
                    case 0: {
                        rec.id = new MyDatabase.MyID(el);
                    } break;
                    case 1: {
                        rec.code = new String(el);
                    } break;
                    case 2: {
                        rec.descr = new String(el);
                    } break;
                    case 3: {
                        rec.position = Integer.parseInt(el);
                    } break;
                }
                parameter++;
            }
        }

        if (parameter >= 3)
        {
            ContentValues cv = new ContentValues();
            cv.put("id", rec.id.value);
            cv.put("code", rec.code);
            cv.put("descr", rec.descr);
            cv.put("position", rec.position);

            resolver.insert(MTradeContentProvider.DISTRIBS_CONTRACTS_CONTENT_URI, cv);
        }

        ContentValues cv = new ContentValues();
        cv.put("param", "DISTRIBS_CONTRACTS");
        cv.put("ver", database.distribsContractsVersion);
        resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);

        return true;
    }

/**
 * Reads the routes element the parser is on. Route children become ROUTES rows, LineRecord
 * children of a Route become ROUTE_LINES rows, and in short format RouteToDelete removes a route
 * with its lines. The "ver" attribute is required in both formats.
 */
static LoadResult importRoutes(Context context, MyDatabase db, XmlPullParser xpp, boolean shortFormat) throws XmlPullParserException, IOException {
    ContentResolver resolver = context.getContentResolver();

    List<ParseMode> parseModesStack = new ArrayList<ParseMode>();
    ParseMode parse_mode = ParseMode.E_MODE_ROUTES;
    String s;

    ContentValues[] cvs = new ContentValues[300];
    ContentValues[] cvs2 = new ContentValues[300];
    int routes_cvs_size = 0;
    int route_lines_cvs_size = 0;

    if (shortFormat) {
        int version;
        s = xpp.getAttributeValue(null, "ver");
        version = Integer.parseInt(s);

        // When the stored version is already current, this returns before reading the element's
        // content, so the parser is still on its start tag.
        if ((db.routesVersion >= version) && (version >= 0))
            return new LoadResult( false );
        else if (version < 0) {
            // A negative version means a full reload: both tables are emptied, the absolute value
            // is stored, and deletions are no longer applied.
            version = -version;
            db.routesVersion = version;

            resolver.delete(MTradeContentProvider.ROUTES_CONTENT_URI, null, null);
            resolver.delete(MTradeContentProvider.ROUTES_LINES_CONTENT_URI, null, null);

            shortFormat = false;
        } else {
            db.routesVersion = version;
        }
    } else {
        resolver.delete(MTradeContentProvider.ROUTES_CONTENT_URI, null, null);
        resolver.delete(MTradeContentProvider.ROUTES_LINES_CONTENT_URI, null, null);

        s = xpp.getAttributeValue(null, "ver");
        db.routesVersion = Integer.parseInt(s);
    }

    s = StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0");
    int requiredVersion;
    requiredVersion = Integer.parseInt(s);

    String routeID = "";
    int lineNo = 0;

    while (true)
    {
        int eventType = xpp.next();

        if (eventType == XmlPullParser.START_TAG)
        {
            parseModesStack.add(parse_mode);

            String tag_name = xpp.getName();
            if ((parse_mode == ParseMode.E_MODE_ROUTES) && tag_name.equals("RouteToDelete"))
            {
                parse_mode = ParseMode.E_MODE_ROUTE_TO_DELETE;

                if (shortFormat) {
                    resolver.delete(MTradeContentProvider.ROUTES_CONTENT_URI, "id=?", new String[] { xpp.getAttributeValue(null, "route_id") } );
                    resolver.delete(MTradeContentProvider.ROUTES_LINES_CONTENT_URI, "route_id=?", new String[] { xpp.getAttributeValue(null, "route_id") } );
                }
            }
            else if ((parse_mode == ParseMode.E_MODE_ROUTES) && tag_name.equals("Route"))
            {
                parse_mode = ParseMode.E_MODE_ROUTE_RECORD;

                ContentValues cv = new ContentValues();

                cv.clear();
                // Kept so that following LineRecord rows attach to this route.
                routeID = xpp.getAttributeValue(null, "route_id");
                cv.put("id", routeID);
                cv.put("code", xpp.getAttributeValue(null, "code"));
                cv.put("descr", xpp.getAttributeValue(null, "descr"));
                cv.put("manager_id", xpp.getAttributeValue(null, "manager_id"));

                cvs[routes_cvs_size] = cv;
                routes_cvs_size++;
                if (routes_cvs_size>=300) {
                    resolver.bulkInsert(MTradeContentProvider.ROUTES_CONTENT_URI, cvs);
                    routes_cvs_size = 0;
                }

                // Line numbers restart at 1 for each route.
                lineNo = 0;
            }
            else if ((parse_mode == ParseMode.E_MODE_ROUTE_RECORD) && tag_name.equals("LineRecord"))
            {
                parse_mode = ParseMode.E_MODE_ROUTE_LINE;
                lineNo++;

                ContentValues cv = new ContentValues();
                cv.clear();
                cv.put("route_id", routeID);
                cv.put("lineno", lineNo);
                cv.put("distr_point_id", xpp.getAttributeValue(null, "distr_point_id"));
                cv.put("visit_time", xpp.getAttributeValue(null, "visit_time"));

                cvs2[route_lines_cvs_size] = cv;
                route_lines_cvs_size++;
                if (route_lines_cvs_size>=300) {
                    resolver.bulkInsert(MTradeContentProvider.ROUTES_LINES_CONTENT_URI, cvs2);
                    route_lines_cvs_size = 0;
                }
            }
            else
            {
                parse_mode = ParseMode.E_MODE_UNKNOWN;
            }

        }
        else if (eventType == XmlPullParser.END_TAG)
        {
            // The mode is still E_MODE_ROUTES only when the container itself closes, so the
            // partial batches and the version row are written exactly once, at the end.
            if (parse_mode == ParseMode.E_MODE_ROUTES)
            {
                if (routes_cvs_size>0) {
                    ContentValues[] to_insert = new ContentValues[routes_cvs_size];
                    for (int i=0;i<routes_cvs_size;i++)
                        to_insert[i] = cvs[i];
                    resolver.bulkInsert(MTradeContentProvider.ROUTES_CONTENT_URI, to_insert);
                }

                if (route_lines_cvs_size>0) {
                    ContentValues[] to_insert = new ContentValues[route_lines_cvs_size];
                    for (int i=0;i<route_lines_cvs_size;i++)
                        to_insert[i] = cvs2[i];
                    resolver.bulkInsert(MTradeContentProvider.ROUTES_LINES_CONTENT_URI, to_insert);
                }

                ContentValues cv = new ContentValues();

                cv.clear();
                cv.put("param", "ROUTES");
                cv.put("ver", db.routesVersion);
                resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
            }

            if (parseModesStack.size() == 0)
                return new LoadResult( true, ParseMode.E_MODE_ROUTES, context.getString(R.string.message_routes_loaded) );

            parse_mode = parseModesStack.get(parseModesStack.size()-1);
            parseModesStack.remove(parseModesStack.size()-1);
        }
    }
}

/**
 * Same version handling as importRoutes, for STOCKS. Each Stock is inserted immediately, and its
 * "flags" attribute must be numeric.
 */
static LoadResult importStocks(Context context, MyDatabase db, XmlPullParser xpp, boolean shortFormat) throws XmlPullParserException, IOException {
    ContentResolver resolver = context.getContentResolver();

    List<ParseMode> parseModesStack = new ArrayList<ParseMode>();
    ParseMode parse_mode = ParseMode.E_MODE_STOCKS;
    String s;

    if (shortFormat) {
        int version;
        s = xpp.getAttributeValue(null, "ver");
        version = Integer.parseInt(s);

        if ((db.stocksVersion >= version) && (version >= 0))
            return new LoadResult( false );
        else if (version < 0) {
            version = -version;
            db.stocksVersion = version;

            resolver.delete(MTradeContentProvider.STOCKS_CONTENT_URI, null, null);

            shortFormat = false;
        } else {
            db.stocksVersion = version;
        }
    } else {
        resolver.delete(MTradeContentProvider.STOCKS_CONTENT_URI, null, null);

        s = xpp.getAttributeValue(null, "ver");
        db.stocksVersion = Integer.parseInt(s);
    }

    s = StringUtils.orDefault(xpp.getAttributeValue(null, "system_ver"), "0");
    int requiredVersion;
    requiredVersion = Integer.parseInt(s);

    while (true)
    {
        int eventType = xpp.next();

        if (eventType == XmlPullParser.START_TAG)
        {
            parseModesStack.add(parse_mode);

            String tag_name = xpp.getName();
            if ((parse_mode == ParseMode.E_MODE_STOCKS) && tag_name.equals("StockToDelete"))
            {
                parse_mode = ParseMode.E_MODE_STOCK_TO_DELETE;

                if (shortFormat) {
                    resolver.delete(MTradeContentProvider.STOCKS_CONTENT_URI, "id=?", new String[] { xpp.getAttributeValue(null, "stock_id") } );
                }
            }
            else if ((parse_mode == ParseMode.E_MODE_STOCKS) && tag_name.equals("Stock"))
            {
                parse_mode = ParseMode.E_MODE_STOCK_RECORD;

                ContentValues cv = new ContentValues();

                cv.clear();
                cv.put("id", xpp.getAttributeValue(null, "stock_id"));
                cv.put("code", xpp.getAttributeValue(null, "code"));
                cv.put("descr", xpp.getAttributeValue(null, "descr"));
                cv.put("flags", Integer.parseInt(xpp.getAttributeValue(null, "flags")));
                resolver.insert(MTradeContentProvider.STOCKS_CONTENT_URI, cv);
            }
            else
            {
                parse_mode = ParseMode.E_MODE_UNKNOWN;
            }

        }
        else if (eventType == XmlPullParser.END_TAG)
        {
            // Only the container's end tag leaves the mode at E_MODE_STOCKS, so the version row is
            // written once.
            if (parse_mode == ParseMode.E_MODE_STOCKS)
            {
                ContentValues cv = new ContentValues();

                cv.clear();
                cv.put("param", "STOCKS");
                cv.put("ver", db.stocksVersion);
                resolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
            }

            if (parseModesStack.size() == 0)
                return new LoadResult( true, ParseMode.E_MODE_STOCKS, context.getString(R.string.message_stocks_loaded) );

            parse_mode = parseModesStack.get(parseModesStack.size()-1);
            parseModesStack.remove(parseModesStack.size()-1);
        }
    }
}

/**
 * Returns "" for an empty list. Otherwise it copies the params into quotedArray starting at
 * offset, so the array needs at least offset + params.size() slots.
 */
public static String buildPlaceholders(List<String> params, String[] quotedArray, int offset) {
    if (params.size() == 0) {
        return "";
    }

    StringBuilder sb = new StringBuilder();

    sb.append("(?");
    for (int i = 0; i < params.size(); i++) {
        if (i > 0) sb.append(",?");
        quotedArray[offset + i] = params.get(i);
    }
    sb.append(")");

    return sb.toString();
}


    /**
     * Parses distribs from text: blocks separated by "@@@" lines, one value per line, with "\r"
     * dropped. uids must not be null, because rewritten uids are appended to it.
     */
    static boolean importDistribs(ContentResolver cr, MyDatabase db, String str, java.util.ArrayList<UUID> uids)
    {
        MyDatabase.DistribsRecord dr = new MyDatabase.DistribsRecord();
        MyDatabase.DistribsLineRecord dlr = new MyDatabase.DistribsLineRecord();
        String[] rows = str.split("\n");
        // sta is the position of the row inside the current block. The first non-empty row is the
        // header, the next is parsed as an integer and dropped, and any further rows are ignored
        // until "@@@" sets sta to 0. Fields are read by position, and positions with no case are
        // skipped.
        int sta = -109;
        boolean doInsert = false;
        for (String row: rows)
        {
            row = row.replace("\r", "");
            if (row.isEmpty() && sta==-109) continue;
            else if (row.equals("@@@"))
            {
                // A block is kept only if rows 0 to 5 were read. The same check runs after the
                // loop for the last block, which has no closing "@@@".
                if (sta>=6)
                {
                    // Only distribs already present locally are rewritten and reported in uids.
                    // For the others only the incoming version is kept in db.distribsVersions.
                    if (doInsert)
                    {
                        saveDistribs(cr, dr,0);
                        uids.add(dr.uid);
                    }
                    else db.distribsVersions.put(dr.uid, dr.version);
                }
                sta=0;
                continue;
            }
            switch (sta)
            {
                case -109:
                {
                    break;
                }
                case -108: {Integer.parseInt(row); break;}
                case 0: {  // ИД
                    row = row.replace("{", "").replace("}", "");
                    dr.uid = UUID.fromString(row);
                    final Cursor c = cr.query(MTradeContentProvider.DISTRIBS_CONTENT_URI,
                            new String[]{"_id"}, "uid=?",
                            new String[]{dr.uid.toString()}, "datedoc desc");

                    if (c.moveToNext())
                    {
                        // With several local rows for one uid, the newest by datedoc is used. If
                        // loading fails, the block is not saved.
                        if (loadDistribsRecord(cr, dr, c.getLong(0)))
                        {
                            doInsert = true;
                            dr.lines.clear(); // строки заполняются заново из загружаемых данных
                        }
                        else doInsert = false;
                    }
                    else
                    {
                        doInsert = false;
                    }
                    c.close();
                    break;
                }
                // dr is reused across blocks, so these fields are reset at the version row.
                // Otherwise a block without them would keep the previous block's values.
                case 1: {dr.version = Integer.parseInt(row); dr.versionPDA=0; dr.versionAck=0; dr.versionPDAAck=0; break;} // версия
                case 2: {dr.versionPDA = Integer.parseInt(row); break;}
                case 3: {dr.id = new MyDatabase.MyID(row); break;}
                case 4: {dr.numdoc = new String(row); break;}
                // There is no break outside the if, so a row that is not exactly 14 characters
                // falls into case 6. sta still advances by one only, so the row after it is also
                // read at position 6.
                case 5: {if (row.length()==14) {dr.datedoc = new String(row); break;}} // иначе строка обрабатывается как следующее поле
                case 6: {dr.clientId = new MyDatabase.MyID(row); break;}
                case 7: {dr.comment = new String(row); break;}
                case 11: {dr.versionAck = Integer.parseInt(row); break;}
                case 12: {dr.versionPDAAck = Integer.parseInt(row); break;}
                case 13: {dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_CREATED;
                    if (row.equals(MyDatabase.getDistribsStateString(E_DISTRIBS_STATE.E_DISTRIBS_STATE_LOADED, null)))
                        dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_LOADED;
                    else if (row.equals(MyDatabase.getDistribsStateString(E_DISTRIBS_STATE.E_DISTRIBS_STATE_ACKNOWLEDGED, null)))
                        dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_ACKNOWLEDGED;
                    else if (row.equals(MyDatabase.getDistribsStateString(E_DISTRIBS_STATE.E_DISTRIBS_STATE_COMPLETED, null)))
                        dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_COMPLETED;
                    else if (row.equals(MyDatabase.getDistribsStateString(E_DISTRIBS_STATE.E_DISTRIBS_STATE_QUERY_CANCEL, null)))
                        dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_QUERY_CANCEL;
                    else if (row.equals(MyDatabase.getDistribsStateString(E_DISTRIBS_STATE.E_DISTRIBS_STATE_CANCELED, null)))
                        dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_CANCELED;
                    else dr.state = E_DISTRIBS_STATE.E_DISTRIBS_STATE_UNKNOWN;
                    break;}
                case 14: {dr.distrPointId = new MyDatabase.MyID(row); break;}
                case 15: {dr.curatorId = new MyDatabase.MyID(row); break;}
                // The row at position 18 is not stored. Setting 119 plus the increment below puts
                // the next row at 120, where the line rows begin.
                case 18: {sta = 119; break;} // дальше идут строки
                case 120: {dlr.contractId = new MyDatabase.MyID(row); break;}
                case 121: {dlr.quantity = Double.parseDouble(row); break;}
                // Each line takes six rows, 120 to 125: contract, quantity, three ignored
                // rows, and a row whose content is ignored but closes the line. dlr is reused, so
                // a clone goes into the list, and resetting to 119 starts the next line at 120.
                case 125: dr.lines.add(dlr.clone()); sta = 119; break;
            }
            ++sta;
        }
        if (sta >= 6)
        {
            if (doInsert)
            {
                saveDistribs(cr, dr,0);
                uids.add(dr.uid);
            }
            else db.distribsVersions.put(dr.uid, dr.version);
        }

        // The result is always true. Malformed numbers or ids throw instead.
        return true;
    }

    /**
     * Reads the element the parser is on. Each SumShippingNotificationRecord sets sum_shipping on
     * every local order with that id. The method returns at the end tag of the starting element,
     * when levels is empty.
     */
    static LoadResult parseSumShippingNotifications(Context context, MyDatabase db, XmlPullParser myParser)
            throws IOException, XmlPullParserException {
        final ContentResolver cr = context.getContentResolver();
        int version = 0;
        List<ParseMode> levels = new ArrayList<>();
        ParseMode mode = ParseMode.E_MODE_SUM_SHIPPING_NOTIFICATIONS_M;
        MyDatabase.OrderRecord or = new MyDatabase.OrderRecord();
        MyDatabase.OrderLine ol = new MyDatabase.OrderLine();

        version = Integer.parseInt(
                StringUtils.orDefault(myParser.getAttributeValue(null, "system_ver"), "0"));

        while(true)
        {
            int event = myParser.next();

            if (event == XmlPullParser.START_TAG)
            {
                // levels holds the mode of each open element. A start tag pushes and an end tag
                // pops, so the mode is restored when a child closes. An unexpected tag switches to
                // E_MODE_UNKNOWN, so its whole subtree is ignored.
                levels.add(mode);
                final String nam = myParser.getName();

                if (mode == ParseMode.E_MODE_SUM_SHIPPING_NOTIFICATIONS_M)
                {
                    if (nam.equals("SumShippingNotificationRecord"))
                    {
                        mode = ParseMode.E_MODE_SUM_SHIPPING_NOTIFICATIONS_M_RECORD;

                        // парсим параметры
                        String uid = myParser.getAttributeValue(null, "order_uid");
                        // order_uid must be present. Braces are stripped because UUID.fromString
                        // accepts only the bare form.
                        uid = uid.replace("{", "").replace("}", "");
                        final double sumShipping = FormatUtils.parseDouble(myParser.getAttributeValue(null, "sum_shipping"));
                        Cursor cr1 = cr.query(MTradeContentProvider.ORDERS_CONTENT_URI, new String[]{"_id", "versionPDA"},
                                "id=?", new String[]{uid}, "datedoc desc");

                        int idx1 = cr1.getColumnIndex("_id");
                        int idx2 = cr1.getColumnIndex("versionPDA");
                        while (cr1.moveToNext())
                        {
                            ContentValues cv = new ContentValues();
                            // versionPDA is written back with the value just read, so only
                            // sum_shipping changes.
                            cv.put("versionPDA", cr1.getInt(idx2));
                            cv.put("sum_shipping", sumShipping);
                            cr.update(MTradeContentProvider.ORDERS_CONTENT_URI, cv, "_id=?", new String[]{cr1.getString(idx1)});
                        }
                        cr1.close();

                        // The sum is stored even when no local order matched.
                        db.sumShippingNotifications.put(UUID.fromString(uid), sumShipping);
                    }
                    else
                        mode = ParseMode.E_MODE_UNKNOWN;
                }
                else
                    mode = ParseMode.E_MODE_UNKNOWN;
            }
            else if (event == XmlPullParser.END_TAG)
            {
                if (levels.size() == 0)
                {
                    return new LoadResult(true,ParseMode.E_MODE_SUM_SHIPPING_NOTIFICATIONS_M, context.getString(R.string.message_shipping_notifications_updates_loaded));

                }
                else
                {
                    mode = levels.get(levels.size()-1);
                    levels.remove(levels.size()-1);
                }
            }
        }
    }
    /**
     * Maps owner id to descr. An empty list gives an empty map with no query, and duplicate ids
     * collapse into one key. The query sorts by descr, but a HashMap keeps no order.
     */
    public static HashMap<String, String> loadDescriptions(ContentResolver cr, List<String> owners)
    {
        HashMap<String, String> ret = new HashMap<>();
        if (owners.size()>0)
        {
            String where = "id in ";
            String[] args = new String[owners.size()];
            where += buildPlaceholders(owners, args, 0);
            Cursor c = cr.query(MTradeContentProvider.CLIENTS_CONTENT_URI,
                    new String[]{"id", "descr"},
                    where, args, "descr");
            while (c.moveToNext())
            {
                ret.put(c.getString(0), c.getString(1));
            }
            c.close();
        }
        return ret;
    }

    /**
     * The first row is the version. With fullSync false the table is cleared and replaced. With
     * fullSync true the load is incremental: a version not newer than db.saldoVersion stops the
     * load, and "@@@#" rows delete one client's saldo.
     */
    static boolean importSaldo(ContentResolver mContentResolver, MyDatabase db, String str, boolean fullSync)
    {
        final int batchSize = 300;
        ContentValues[] values = new ContentValues[batchSize];

        if (!fullSync) mContentResolver.delete(MTradeContentProvider.SALDO_CONTENT_URI, null,null);

        MyDatabase.SaldoRecord sr = new MyDatabase.SaldoRecord();
        String[] rows = str.split("\n");
        int sta=-109;
        int rowCount=0;
        boolean stop = false;
        for (String row:rows)
        {
            // stop is set while the version row is read, so every later row is skipped. The
            // version is still written at the end, unchanged.
            if (stop) break; // версия не новее уже загруженной
            row = row.replace("\r", "");
            if (row.isEmpty() && sta==-109) continue;
            else if (row.equals("@@@"))
            {
                // A record needs client and saldo, positions 0 and 1; the later fields are
                // optional.
                if (sta >= 2)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("client_id", sr.clientId.value);
                    cv.put("saldo", sr.saldo);
                    cv.put("saldo_past", sr.saldoPast);
                    cv.put("saldo_past30", sr.saldoPast30);
                    // Rows wait in a fixed array of 300 and go out through bulkInsert when it is
                    // full. The array is then overwritten from index 0.
                    values[rowCount++] = cv;

                    if (rowCount >= batchSize)
                    {
                        mContentResolver.bulkInsert(MTradeContentProvider.SALDO_CONTENT_URI, values);
                        rowCount = 0;
                    }
                }
                sta=0;
                continue;
            }

            // This runs after the exact "@@@" test, so the bare separator never reaches it. The
            // text after the four prefix characters is the client id.
            if (fullSync && row.length()>4 && row.substring(0,4).equals("@@@#"))
            {
                // удаление сальдо клиента
                mContentResolver.delete(MTradeContentProvider.SALDO_CONTENT_URI,
                        "client_id=?", new String[]{row.substring(4)});
                sta=0;
                continue;
            }

            switch (sta)
            {
                case -109: {
                    if (fullSync)
                    {
                        final int ver = Integer.parseInt(row);
                        // A negative version forces a full reload: -57 stores 57 and clears the
                        // table. It also turns fullSync off, so later "@@@#" rows are no longer
                        // handled as deletes.
                        if (db.saldoVersion >= ver && ver >= 0)
                        {
                            stop = true;
                        }
                        else if (ver < 0)
                        {
                            // отрицательная версия - полная перезагрузка
                            db.saldoVersion = -ver;
                            mContentResolver.delete(MTradeContentProvider.SALDO_CONTENT_URI, null, null);
                            fullSync = false;
                        }
                        else
                            db.saldoVersion = ver;
                    }
                    else
                        db.saldoVersion = Integer.parseInt(row);  // читаем версию
                    break;
                }
                case -108: {Integer.parseInt(row); break;}
                case 0: {sr.clientId = new MyDatabase.MyID(row); break;} // client
                case 1: {sr.saldo = Double.parseDouble(row); break;}
                // saldoPast30 is cleared here, so a record without position 3 does not carry over
                // the previous client's value.
                case 2: {sr.saldoPast = Double.parseDouble(row); sr.saldoPast30=0; break;}
                case 3: {sr.saldoPast30 = Double.parseDouble(row); break;}
            }
            sta++;
        }
        if (sta >= 2)
        {
            ContentValues cv = new ContentValues();
            cv.put("client_id", sr.clientId.value);
            cv.put("saldo", sr.saldo);
            cv.put("saldo_past", sr.saldoPast);
            cv.put("saldo_past30", sr.saldoPast30);
            values[rowCount++] = cv;
            if (rowCount >= batchSize)
            {
                mContentResolver.bulkInsert(MTradeContentProvider.SALDO_CONTENT_URI, values);
                rowCount = 0;
            }
        }
        if (rowCount > 0)
        {
            // Only the first rowCount entries belong to this batch. The rest are null or left over
            // from the previous flush, so they are copied into an array of exact size.
            ContentValues[] values1 = new ContentValues[rowCount];
            for (int ii=0;ii< rowCount;++ii)
            {
                values1[ii] = values[ii];
            }

            mContentResolver.bulkInsert(MTradeContentProvider.SALDO_CONTENT_URI, values1);
        }
        // сохраняем версию сальдо
        {
            // The version is saved even when nothing was loaded or stop was hit.
            ContentValues cv = new ContentValues();
            cv.put("param", "SALDO");
            cv.put("ver", db.saldoVersion);
            mContentResolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
        }

        return true;
    }

    /**
     * The "ver" attribute must be an integer. In incremental mode an old version returns failure
     * without moving the parser. With fullSync false the table is cleared first.
     */
    static LoadResult parseVicariousPowers(Context context, MyDatabase db, XmlPullParser myParser,
                                       boolean fullSync) throws IOException, XmlPullParserException {
        final ContentResolver cr = context.getContentResolver();
        List<ParseMode> levels = new ArrayList<>();
        final int batchSize = 300;
        ParseMode mode = ParseMode.E_MODE_VICARIOUS_POWER;
        ContentValues[] values = new ContentValues[batchSize];

        int rowCount=0;
        if (fullSync)
        {
            final int ver = Integer.parseInt(myParser.getAttributeValue(null, "ver"));
            if (db.vicariousPowerVersion >= ver && ver >= 0)
            {
                return new LoadResult(false);
            }
            if (ver < 0)
            {
                // отрицательная версия - полная перезагрузка
                db.vicariousPowerVersion = -ver;
                cr.delete(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, null, null);
                fullSync = false;
            }
            else
                db.vicariousPowerVersion = ver;
        }
        else
        {
            // сносим все что было и приводим к выбранной версии
            cr.delete(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, null, null);
            db.vicariousPowerVersion = Integer.parseInt(myParser.getAttributeValue(null, "ver"));
        }
        // system_ver is parsed and discarded. A missing value defaults to "0", and a non-numeric
        // one throws NumberFormatException.
        Integer.parseInt(
                StringUtils.orDefault(myParser.getAttributeValue(null, "system_ver"), "0"));

        while(true)
        {
            int event = myParser.next();

            if (event == XmlPullParser.START_TAG)
            {
                levels.add(mode);
                final String nam = myParser.getName();

                if (mode == ParseMode.E_MODE_VICARIOUS_POWER)
                {
                    if (nam.equals("VicariousPowerToDelete"))
                    {
                        mode = ParseMode.E_MODE_VICARIOUS_POWER_TO_DELETE;
                        // Deletes run at once while records wait in values. A delete therefore
                        // does not reach a record still held there. Deletes are applied only in
                        // incremental mode.
                        if (fullSync)
                            cr.delete(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI,
                                    "id=?", new String[]{myParser.getAttributeValue(null, "vicarious_power_id")});
                    }
                    else if (nam.equals("VicariousPowerRecord"))
                    {
                        mode = ParseMode.E_MODE_VICARIOUS_POWER_RECORD;

                        // парсим параметры
                        final ContentValues cv = new ContentValues();
                        cv.clear();
                        cv.put("id", myParser.getAttributeValue(null, "vicarious_power_id"));
                        cv.put("descr", myParser.getAttributeValue(null, "descr"));
                        cv.put("numdoc", myParser.getAttributeValue(null, "numdoc"));
                        cv.put("datedoc", myParser.getAttributeValue(null, "datedoc"));
                        cv.put("date_action", myParser.getAttributeValue(null, "date_action"));
                        cv.put("comment", myParser.getAttributeValue(null, "comment"));
                        cv.put("client_id", myParser.getAttributeValue(null, "client_id"));
                        cv.put("client_descr", myParser.getAttributeValue(null, "client_descr"));
                        cv.put("agreement_id", myParser.getAttributeValue(null, "agreement_id"));
                        cv.put("agreement_descr", myParser.getAttributeValue(null, "agreement_descr"));
                        cv.put("fio_descr", myParser.getAttributeValue(null, "fio_descr"));
                        cv.put("manager_id", myParser.getAttributeValue(null, "manager_id"));
                        cv.put("manager_descr", myParser.getAttributeValue(null, "manager_descr"));
                        cv.put("organization_id", myParser.getAttributeValue(null, "organization_id"));
                        cv.put("organization_descr", myParser.getAttributeValue(null, "organization_descr"));
                        cv.put("state", myParser.getAttributeValue(null, "state"));
                        // sum_doc must be present and numeric. The other attributes may be missing
                        // and are then stored as null.
                        cv.put("sum_doc", Double.parseDouble(myParser.getAttributeValue(null, "sum_doc")));

                        values[rowCount++] = cv;
                        if (rowCount >= batchSize)
                        {
                            cr.bulkInsert(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, values);
                            rowCount = 0;
                        }

                    }
                    else
                        mode = ParseMode.E_MODE_UNKNOWN;
                }
                else
                    mode = ParseMode.E_MODE_UNKNOWN;
            }
            else if (event == XmlPullParser.END_TAG)
            {
                // The mode equals E_MODE_VICARIOUS_POWER only at the closing tag of the starting
                // element, because a child's end tag arrives before its mode is popped. The
                // remaining rows and the version are therefore written once, just before the
                // return.
                if (mode==ParseMode.E_MODE_VICARIOUS_POWER)
                {
                    if (rowCount > 0)
                    {
                        ContentValues[] values1 = new ContentValues[rowCount];
                        for (int ii=0;ii< rowCount;++ii)
                            values1[ii] = values[ii];

                        cr.bulkInsert(MTradeContentProvider.VICARIOUS_POWER_CONTENT_URI, values1);
                    }

                    // сохраняем версию доверенностей
                    {
                        ContentValues cv = new ContentValues();
                        cv.clear();
                        cv.put("param", "VICARIOUS_POWER");
                        cv.put("ver", db.vicariousPowerVersion);
                        cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
                    }
                }
                if (levels.size() == 0)
                {
                    return new LoadResult(true,ParseMode.E_MODE_VICARIOUS_POWER, context.getString(R.string.message_vicarious_powers_updates_loaded));
                }
                else
                {
                    mode = levels.get(levels.size()-1);
                    levels.remove(levels.size()-1);
                }
            }
        }

    }
    /**
     * Collects the owner ids linked to order_id and resolves their descriptions. An order with no
     * links yields an empty map.
     */
    public static HashMap<String, String> loadOwnerDescriptions(ContentResolver cr, String order_id)
    {
        ArrayList<String> owners = new ArrayList<>();
        Cursor c = cr.query(MTradeContentProvider.OWNER_LINKS_CONTENT_URI,
                new String[]{"owner_id"}, "id=?",
                new String[]{order_id}, "_id desc");
        while (c.moveToNext())
        {
            owners.add(c.getString(0));
        }
        c.close();
        return loadDescriptions(cr, owners);
    }

    /**
     * Works like importSaldo, but rows are keyed by client, agreement, document and manager.
     */
    static boolean importSaldoExt(ContentResolver mContentResolver, MyDatabase db, String str, boolean fullSync)
            throws OperationApplicationException, RemoteException {
        final int batchSize = 300;
        ContentValues[] values = new ContentValues[batchSize];
        int rowCount=0;
        int rowCount2 = 0;
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        if (!fullSync) mContentResolver.delete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, null,null);

        MyDatabase.SaldoExtRecord sr = new MyDatabase.SaldoExtRecord();
        String[] rows = str.split("\n");
        int sta=-109;
        boolean stop = false;
        for (String row:rows)
        {
            if (stop) break; // версия не новее уже загруженной
            row = row.replace("\r", "");
            if (row.isEmpty() && sta==-109) continue;
            else if (row.equals("@@@"))
            {
                if (sta >= 2)
                {
                    ContentValues cv = new ContentValues();
                    cv.put("client_id", sr.clientId.toString());
                    cv.put("agreement30_id", sr.agreement30Id.toString());
                    cv.put("agreement_id", sr.agreementId.toString());
                    cv.put("document_id", sr.documentId.toString());
                    cv.put("manager_id", sr.managerId.toString());
                    cv.put("document_descr", sr.documentDescr);
                    cv.put("document_datetime", sr.documentDatetime);
                    cv.put("manager_descr", sr.managerDescr);
                    cv.put("agreement_descr", sr.agreementDescr);
                    cv.put("organization_descr", sr.organizationDescr);
                    cv.put("saldo", sr.saldo);
                    cv.put("saldo_past", sr.saldoPast);
                    values[rowCount++] = cv;
                    if (rowCount >= batchSize)
                    {
                        if (rowCount2 > 0)
                        {
                            mContentResolver.applyBatch("ru.albeno.providers.mtrade", ops);
                            ops.clear();
                            rowCount2 = 0;
                        }
                        mContentResolver.bulkInsert(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, values);
                        rowCount = 0;
                    }
                }
                sta=0;
                continue;
            }

            // After "@@@#" a delete row holds four 36-character ids: 4–40 client, 40–76 agreement,
            // 76–112 document, 112–148 manager. The row must therefore be at least 148 characters
            // long.
            if (fullSync && row.length()>4 && row.substring(0,4).equals("@@@#"))
            {
                // удаление строки расширенного сальдо
                ops.add(ContentProviderOperation.newDelete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI)
                                .withSelection("client_id=? and agreement_id=? and document_id=? and manager_id=?",
                                        new String[]{row.substring(4, 40), row.substring(40, 76), row.substring(76, 112), row.substring(112, 148)})
                                .build()
                );
                // Deletes are queued separately from the insert buffer and applied through
                // applyBatch in groups of 300.
                rowCount2++;
                if (rowCount2 >= batchSize)
                {
                    mContentResolver.applyBatch("ru.albeno.providers.mtrade", ops);
                    ops.clear();
                    rowCount2 = 0;
                }
                sta=0;
                continue;
            }

            switch (sta)
            {
                case -109: {
                    if (fullSync)
                    {
                        final int ver = Integer.parseInt(row);
                        if (db.saldoExtendedVersion >= ver && ver >= 0)
                        {
                            stop = true;
                        }
                        else if (ver < 0)
                        {
                            // отрицательная версия - полная перезагрузка
                            db.saldoExtendedVersion = -ver;
                            mContentResolver.delete(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, null, null);
                            fullSync = false;
                        }
                        else
                            db.saldoExtendedVersion = ver;
                    }
                    else
                        db.saldoExtendedVersion = Integer.parseInt(row);  // читаем версию
                    break;
                }
                case -108: {Integer.parseInt(row); break;}
                // agreement30Id is reset to an empty id for every record; no row fills it.
                case 0: {sr.clientId = new MyDatabase.MyID(row); sr.agreement30Id = new MyDatabase.MyID(); break;} // client
                case 1: {sr.agreementId = new MyDatabase.MyID(row); break;} // agreement_id
                case 2: {sr.documentId = new MyDatabase.MyID(row); break;} // document_id
                case 3: {sr.managerId = new MyDatabase.MyID(row); break;} // manager_id
                case 4: {sr.documentDescr = new String(row); break;}
                case 5: {sr.documentDatetime = new String(row); break;}
                case 6: {sr.managerDescr = new String(row); break;}
                case 7: {sr.agreementDescr = new String(row); break;}
                case 8: {sr.organizationDescr = new String(row); break;}
                case 9: {sr.saldo = Double.parseDouble(row); break;}
                case 10: {sr.saldoPast = Double.parseDouble(row); break;}
            }
            sta++;
        }
        if (sta >= 2)
        {
            ContentValues cv = new ContentValues();
            cv.put("client_id", sr.clientId.value);
            cv.put("agreement30_id", sr.agreement30Id.toString());
            cv.put("agreement_id", sr.agreementId.toString());
            cv.put("document_id", sr.documentId.toString());
            cv.put("manager_id", sr.managerId.toString());
            cv.put("document_descr", sr.documentDescr);
            cv.put("document_datetime", sr.documentDatetime);
            cv.put("manager_descr", sr.managerDescr);
            cv.put("agreement_descr", sr.agreementDescr);
            cv.put("organization_descr", sr.organizationDescr);
            cv.put("saldo", sr.saldo);
            cv.put("saldo_past", sr.saldoPast);
            values[rowCount++] = cv;
            if (rowCount >= batchSize)
            {
                mContentResolver.bulkInsert(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, values);
                rowCount = 0;
            }
        }
        // Deletes still queued are applied before the last inserts.
        if (rowCount2 > 0)
        {
            mContentResolver.applyBatch("ru.albeno.providers.mtrade", ops);
        }
        if (rowCount > 0)
        {
            ContentValues[] values1 = new ContentValues[rowCount];
            for (int ii=0;ii< rowCount;++ii)
            {
                values1[ii] = values[ii];
            }

            mContentResolver.bulkInsert(MTradeContentProvider.SALDO_EXTENDED_CONTENT_URI, values1);
        }
        // сохраняем версию расширенного сальдо
        {
            ContentValues cv = new ContentValues();
            cv.put("param", "SALDO_EXT");
            cv.put("ver", db.saldoExtendedVersion);
            mContentResolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, cv);
        }

        return true;
    }

    /**
     * Applies the server's route versions and acknowledgements from a visit-updates feed to the
     * stored route lines. The parser must be positioned on the root start tag, because system_ver
     * is read from it. Parse and number errors propagate to the caller.
     */
    static LoadResult loadVisitUpdates(Context context, MyDatabase myDatabase, XmlPullParser xmlPullParser, ArrayList<UUID> uids) throws XmlPullParserException, IOException {
        ContentResolver contentResolver = context.getContentResolver();
        List<ParseMode> modeStack = new ArrayList<>();
        ParseMode parseMode = ParseMode.E_MODE_VISIT_M;
        Long routeId = 0L;
        // Versions of one line of a visit's route as stored on the device
        class RouteLine {
            int lineno;
            String distrPointId;
            int version;
            int versionAck;
            int versionPDA;
            int versionPDAAck;
        }
        class RouteLines {
            ArrayList<RouteLine> items;
        }
        RouteLines routeLines = new RouteLines();
        routeLines.items = new ArrayList<>();
        // Only checks that the format version is a number
        Integer.parseInt(StringUtils.orDefault(xmlPullParser.getAttributeValue(null, "system_ver"), "0"));
        UUID visitUid = null;
        boolean routeFound = false;
        boolean inSync = false;
        boolean lastLineSeen = false;
        boolean changed = false;
        while (true) {
            int eventType = xmlPullParser.next();
            if (eventType == XmlPullParser.START_TAG) {
                // Every start tag pushes the current mode and every end tag pops it. Unknown
                // elements and their children are therefore walked as E_MODE_UNKNOWN without
                // losing the position.
                modeStack.add(parseMode);
                String name = xmlPullParser.getName();
                if (parseMode == ParseMode.E_MODE_VISIT_M && name.equals("VisitRecord")) {
                    parseMode = ParseMode.E_MODE_VISIT_M_RECORD;
                    // Braces are stripped so that both the braced and the bare uid forms parse.
                    visitUid = UUID.fromString(xmlPullParser.getAttributeValue(null, "visit_uid").replace("{", "").replace("}", ""));
                    // When several routes share the uid, the one with the latest route_date is
                    // used. With none, routeFound is false, no stored line is read or written, and
                    // the visit is recorded in missingRealRoutes at its closing tag.
                    Cursor query = contentResolver.query(MTradeContentProvider.REAL_ROUTES_DATES_CONTENT_URI, new String[]{"_id"}, "uid=?", new String[]{visitUid.toString()}, "route_date desc");
                    if (query.moveToNext()) {
                        routeId = query.getLong(0);
                        routeFound = true;
                    } else {
                        routeFound = false;
                        routeId = 0L;
                    }
                    query.close();
                    routeLines.items.clear();
                    Cursor query2 = contentResolver.query(MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI, new String[]{"_id", "lineno", "distr_point_id", "version", "version_ack", "versionPDA", "versionPDA_ack"}, "real_route_id=?", new String[]{Long.toString(routeId.longValue())}, "lineno");
                    int columnIndex = query2.getColumnIndex("lineno");
                    int columnIndex2 = query2.getColumnIndex("distr_point_id");
                    int columnIndex3 = query2.getColumnIndex("version");
                    int columnIndex4 = query2.getColumnIndex("version_ack");
                    int columnIndex5 = query2.getColumnIndex("versionPDA");
                    int columnIndex6 = query2.getColumnIndex("versionPDA_ack");
                    while (query2.moveToNext()) {
                        RouteLine line = new RouteLine();
                        line.lineno = query2.getInt(columnIndex);
                        line.distrPointId = query2.getString(columnIndex2);
                        line.version = query2.getInt(columnIndex3);
                        line.versionAck = query2.getInt(columnIndex4);
                        line.versionPDA = query2.getInt(columnIndex5);
                        line.versionPDAAck = query2.getInt(columnIndex6);
                        routeLines.items.add(line);
                    }
                    query2.close();
                    // These per-visit flags are read at the VisitRecord end tag, so they must be
                    // reset for each visit.
                    inSync = true;
                    lastLineSeen = false;
                    changed = false;
                } else if (parseMode == ParseMode.E_MODE_VISIT_M_RECORD && name.equals("LineRecord")) {
                    parseMode = ParseMode.E_MODE_VISIT_M_LINE;
                    int lineNo = Integer.parseInt(xmlPullParser.getAttributeValue(null, "lineno"));
                    // lineno is 1-based against the stored lines. An out-of-range value becomes
                    // -1, which skips every update below and clears inSync.
                    if (lineNo <= 0 || lineNo > routeLines.items.size()) {
                        lineNo = -1;
                        inSync = false;
                    }
                    // Only the highest stored lineno sets this. A route with no stored lines never
                    // sets it, because lineNo is then -1.
                    if (lineNo == routeLines.items.size()) {
                        lastLineSeen = true;
                    }
                    if (lineNo > 0) {
                        int version = Integer.parseInt(xmlPullParser.getAttributeValue(null, "version"));
                        RouteLine line = routeLines.items.get(lineNo - 1);
                        if (line.version != version) {
                            line.version = version;
                            changed = true;
                        }
                    }
                    if (lineNo > 0) {
                        int versionAck = Integer.parseInt(xmlPullParser.getAttributeValue(null, "version_ack"));
                        RouteLine line = routeLines.items.get(lineNo - 1);
                        if (line.versionAck != versionAck) {
                            line.versionAck = versionAck;
                            changed = true;
                        }
                    }
                    if (lineNo > 0) {
                        int versionPDA = Integer.parseInt(xmlPullParser.getAttributeValue(null, "versionPDA"));
                        // versionPDA is the device's own counter. It is only compared with the
                        // feed, never overwritten. A mismatch clears inSync and forces all lines
                        // to be rewritten.
                        if (routeLines.items.get(lineNo - 1).versionPDA != versionPDA) {
                            inSync = false;
                            changed = true;
                        }
                    }
                    if (lineNo > 0) {
                        int versionPDAAck = Integer.parseInt(xmlPullParser.getAttributeValue(null, "versionPDA_ack"));
                        RouteLine line = routeLines.items.get(lineNo - 1);
                        if (line.versionPDAAck != versionPDAAck) {
                            line.versionPDAAck = versionPDAAck;
                            changed = true;
                        }
                        // The server has not acknowledged the device's latest version of this
                        // line, so the route counts as out of sync.
                        if (line.versionPDA != versionPDAAck) {
                            inSync = false;
                        }
                    }
                } else {
                    parseMode = ParseMode.E_MODE_UNKNOWN;
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                // Only the VisitRecord end tag arrives here in this mode. A LineRecord end tag is
                // seen while in E_MODE_VISIT_M_LINE.
                if (parseMode == ParseMode.E_MODE_VISIT_M_RECORD) {
                    if (routeFound) {
                        if (!inSync || !lastLineSeen) {
                            // When every line is acknowledged, bump the device versions so the route is sent again
                            boolean allAcknowledged = true;
                            for (RouteLine line : routeLines.items) {
                                if (line.versionPDA != line.versionPDAAck || line.version != line.versionAck) {
                                    allAcknowledged = false;
                                    break;
                                }
                            }
                            if (allAcknowledged) {
                                for (RouteLine line : routeLines.items) {
                                    line.versionPDA++;
                                }
                                changed = true;
                            }
                        }
                    } else {
                        // The 0 only marks the uid as present in the map.
                        myDatabase.missingRealRoutes.put(visitUid, 0);
                    }
                    if (changed) {
                        // One ContentValues is reused for every line. Each pass overwrites all
                        // five keys, so no value carries over from the previous line. Every line
                        // of the route is written, not only the changed ones.
                        ContentValues contentValues = new ContentValues();
                        for (RouteLine line : routeLines.items) {
                            contentValues.put("distr_point_id", line.distrPointId);
                            contentValues.put("version", Integer.valueOf(line.version));
                            contentValues.put("version_ack", Integer.valueOf(line.versionAck));
                            contentValues.put("versionPDA", Integer.valueOf(line.versionPDA));
                            contentValues.put("versionPDA_ack", Integer.valueOf(line.versionPDAAck));
                            contentResolver.update(MTradeContentProvider.REAL_ROUTES_LINES_CONTENT_URI, contentValues, "real_route_id=? and lineno=?", new String[]{Long.toString(routeId.longValue()), String.valueOf(line.lineno)});
                        }
                    }
                }
                // An empty stack means this end tag closes the element the parser was on when the
                // method was called, which ends the load.
                if (modeStack.size() == 0) {
                    return new LoadResult(true, ParseMode.E_MODE_VISIT_M, context.getString(R.string.message_vists_updates_loaded));
                }
                parseMode = modeStack.get(modeStack.size() - 1);
                modeStack.remove(modeStack.size() - 1);
            }
        }
    }

    public static MyDatabase.MyID getDefaultReferenceId(ContentResolver contentResolver, String str) {
        // `(flags&3)=1` means bit 0 is set and bit 1 is clear. The first match by descr wins, and
        // with no match an empty MyID is returned.
        Cursor query = contentResolver.query(MTradeContentProvider.REFERENCES_CONTENT_URI, new String[]{"id", "descr"}, "(flags&3)=1", null, "descr");
        if (query != null && query.moveToNext()) {
            int columnIndex = query.getColumnIndex("id");
            int columnIndex2 = query.getColumnIndex("descr");
            String id = query.getString(columnIndex);
            query.getString(columnIndex2);
            query.close();
            return new MyDatabase.MyID(id);
        }
        if (query != null) {
            query.close();
        }
        return new MyDatabase.MyID();
    }

    static boolean loadEquipment(ContentResolver contentResolver, MyDatabase myDatabase, String str, boolean z) {
        ContentValues[] contentValuesArr = new ContentValues[300];
        // A full load empties the table before reading.
        if (!z) {
            contentResolver.delete(MTradeContentProvider.EQUIPMENT_CONTENT_URI, null, null);
        }
        // One record object is reused. Each field is overwritten as it is read, while a fresh
        // ContentValues is built for each staged row.
        MyDatabase.EquipmentRecord record = new MyDatabase.EquipmentRecord();
        String[] lines = str.split("\n");
        boolean upToDate = false;
        // -109: version line, -108: next header line, 0..3: fields of a record
        int fieldIndex = -109;
        int count = 0;
        for (String str2 : lines) {
            if (upToDate) {
                break;
            }
            String replace = str2.replace("\r", "");
            // Blank lines are skipped only before the version line. After it, an empty line is a
            // field value, such as an empty code.
            if (!replace.isEmpty() || fieldIndex != -109) {
                if (replace.equals("@@@")) {
                    // fieldIndex reaches 4 only after id, code, descr and flags have all been
                    // read. The first "@@@" after the header finds -107 and stages nothing.
                    if (fieldIndex >= 4) {
                        record.descr = record.descr.replace("%", "0");
                        ContentValues contentValues = new ContentValues();
                        contentValues.clear();
                        contentValues.put("id", record.id.value);
                        contentValues.put("code", record.code);
                        contentValues.put("descr", record.descr);
                        contentValues.put("flags", Integer.valueOf(record.flags));
                        contentValuesArr[count] = contentValues;
                        // Rows are inserted in batches of 300 to bound the array.
                        if (++count >= 300) {
                            contentResolver.bulkInsert(MTradeContentProvider.EQUIPMENT_CONTENT_URI, contentValuesArr);
                            count = 0;
                        }
                    }
                } else {
                    // Only in incremental mode does a line "@@@#<id>" delete that id. In a full
                    // load the table was already emptied, and such a line is read as a field.
                    if (!z || replace.length() <= 4 || !replace.substring(0, 4).equals("@@@#")) {
                        if (fieldIndex == -109) {
                            if (z) {
                                int parseInt = Integer.parseInt(replace);
                                // When the stored version is at least the received non-negative
                                // one, the rest of the text is ignored. For example, stored 12 and
                                // received 10 loads nothing, yet the version row is still written
                                // below.
                                if (myDatabase.equipmentVersion >= parseInt && parseInt >= 0) {
                                    upToDate = true;
                                } else if (parseInt < 0) {
                                    // A negative version means a full reload
                                    myDatabase.equipmentVersion = -parseInt;
                                    contentResolver.delete(MTradeContentProvider.EQUIPMENT_CONTENT_URI, null, null);
                                    z = false;
                                } else {
                                    myDatabase.equipmentVersion = parseInt;
                                }
                            } else {
                                myDatabase.equipmentVersion = Integer.parseInt(replace);
                            }
                        } else if (fieldIndex == -108) {
                            // The second header number is only checked to be numeric.
                            Integer.parseInt(replace);
                        } else if (fieldIndex == 0) {
                            record.id = new MyDatabase.MyID(replace);
                        } else if (fieldIndex == 1) {
                            record.code = new String(replace);
                        } else if (fieldIndex == 2) {
                            record.descr = new String(replace);
                        } else if (fieldIndex == 3) {
                            record.flags = Integer.parseInt(replace);
                        }
                        fieldIndex++;
                        continue;
                    }
                    contentResolver.delete(MTradeContentProvider.EQUIPMENT_CONTENT_URI, "id=?", new String[]{replace.substring(4)});
                }
                // Every "@@@" or deletion line starts the next record at field 0.
                fieldIndex = 0;
            }
        }
        // The last record needs no trailing "@@@". If one was present, fieldIndex is 0 here and
        // nothing is inserted twice.
        if (fieldIndex >= 4) {
            record.descr = record.descr.replace("%", "0");
            ContentValues contentValues2 = new ContentValues();
            contentValues2.clear();
            contentValues2.put("id", record.id.value);
            contentValues2.put("code", record.code);
            contentValues2.put("descr", record.descr);
            contentValues2.put("flags", Integer.valueOf(record.flags));
            contentValuesArr[count] = contentValues2;
            if (++count >= 300) {
                contentResolver.bulkInsert(MTradeContentProvider.EQUIPMENT_CONTENT_URI, contentValuesArr);
                count = 0;
            }
        }
        if (count > 0) {
            // The remainder is copied to an exact-size array. After a flush, the slots past count
            // still hold rows from the previous batch, and a fresh array holds nulls there.
            ContentValues[] contentValuesArr2 = new ContentValues[count];
            for (int i = 0; i < count; i++) {
                contentValuesArr2[i] = contentValuesArr[i];
            }
            contentResolver.bulkInsert(MTradeContentProvider.EQUIPMENT_CONTENT_URI, contentValuesArr2);
        }
        ContentValues contentValues3 = new ContentValues();
        contentValues3.clear();
        contentValues3.put("param", "EQUIPMENT");
        contentValues3.put("ver", Integer.valueOf(myDatabase.equipmentVersion));
        // The version row is inserted even when nothing was loaded. The method returns true unless
        // a parse throws.
        contentResolver.insert(MTradeContentProvider.VERSIONS_CONTENT_URI, contentValues3);
        return true;
    }

    /**
     * Fills the record from the row with `_id` j. Returns false, leaving the record untouched,
     * when there is no row or no cursor.
     */
    static boolean loadDistribsRecord(ContentResolver contentResolver, MyDatabase.DistribsRecord distribsRecord, long j) {
        Cursor query = contentResolver.query(MTradeContentProvider.DISTRIBS_CONTENT_URI, null, "_id=?", new String[]{Long.toString(j)}, "datedoc desc");
        if (query != null) {
            int columnIndex = query.getColumnIndex("uid");
            int columnIndex2 = query.getColumnIndex("version");
            int columnIndex3 = query.getColumnIndex("version_ack");
            int columnIndex4 = query.getColumnIndex("versionPDA");
            int columnIndex5 = query.getColumnIndex("versionPDA_ack");
            int columnIndex6 = query.getColumnIndex("id");
            int columnIndex7 = query.getColumnIndex("numdoc");
            int columnIndex8 = query.getColumnIndex("datedoc");
            int columnIndex9 = query.getColumnIndex("client_id");
            int columnIndex10 = query.getColumnIndex("curator_id");
            int columnIndex11 = query.getColumnIndex("distr_point_id");
            int columnIndex12 = query.getColumnIndex("comment");
            int columnIndex13 = query.getColumnIndex("datecoord");
            int columnIndex14 = query.getColumnIndex("latitude");
            int columnIndex15 = query.getColumnIndex("longitude");
            int columnIndex16 = query.getColumnIndex("gpsstate");
            int columnIndex17 = query.getColumnIndex("gpstype");
            int columnIndex18 = query.getColumnIndex("accept_coord");
            int columnIndex19 = query.getColumnIndex("state");
            if (query.moveToNext()) {
                // Old lines are cleared only once the header row is found, and new ones are
                // appended in ascending `_id` order.
                distribsRecord.lines.clear();
                distribsRecord.uid = UUID.fromString(query.getString(columnIndex));
                distribsRecord.version = query.getInt(columnIndex2);
                distribsRecord.versionAck = query.getInt(columnIndex3);
                distribsRecord.versionPDA = query.getInt(columnIndex4);
                distribsRecord.versionPDAAck = query.getInt(columnIndex5);
                distribsRecord.id = new MyDatabase.MyID(query.getString(columnIndex6));
                distribsRecord.numdoc = new String(query.getString(columnIndex7));
                distribsRecord.datedoc = new String(query.getString(columnIndex8));
                distribsRecord.clientId = new MyDatabase.MyID(query.getString(columnIndex9));
                distribsRecord.curatorId = new MyDatabase.MyID(query.getString(columnIndex10));
                distribsRecord.distrPointId = new MyDatabase.MyID(query.getString(columnIndex11));
                distribsRecord.comment = new String(query.getString(columnIndex12));
                distribsRecord.datecoord = new String(query.getString(columnIndex13));
                distribsRecord.latitude = query.getDouble(columnIndex14);
                distribsRecord.longitude = query.getDouble(columnIndex15);
                distribsRecord.accept_coord = query.getInt(columnIndex18);
                distribsRecord.gpsstate = query.getInt(columnIndex16);
                distribsRecord.gpstype = query.getInt(columnIndex17);
                // saveDistribs writes gpsaccuracy too; read back, it survives a load and save.
                distribsRecord.gpsaccuracy = query.getDouble(query.getColumnIndex("gpsaccuracy"));
                distribsRecord.state = E_DISTRIBS_STATE.fromCode(query.getInt(columnIndex19));
                // The header cursor is closed before the lines query opens another one.
                query.close();
                Cursor query2 = contentResolver.query(MTradeContentProvider.DISTRIBS_LINES_CONTENT_URI, null, "distribs_id=?", new String[]{Long.toString(j)}, "distribsLines._id ASC");
                if (query2 != null) {
                    int columnIndex20 = query2.getColumnIndex("contract_id");
                    int columnIndex21 = query2.getColumnIndex("contract_descr");
                    int columnIndex22 = query2.getColumnIndex("quantity");
                    while (query2.moveToNext()) {
                        MyDatabase.DistribsLineRecord distribsLineRecord = new MyDatabase.DistribsLineRecord();
                        distribsLineRecord.contractId = new MyDatabase.MyID(query2.getString(columnIndex20));
                        distribsLineRecord.quantity = query2.getDouble(columnIndex22);
                        distribsLineRecord.contractDescr = query2.getString(columnIndex21);
                        distribsRecord.lines.add(distribsLineRecord);
                    }
                    query2.close();
                }
                return true;
            }
            query.close();
        }
        return false;
    }

    public static int getJournalColor(ContentResolver contentResolver, String uid) {
        Cursor query = contentResolver.query(MTradeContentProvider.JOURNAL_CONTENT_URI, new String[]{"color"}, "uid=?", new String[]{uid}, "journal._id desc");
        int color = 0;
        // Rows come newest `_id` first, so the colour is the newest row's for this uid. No rows
        // returns 0.
        if (query.moveToNext()) {
            color = query.getInt(0);
        }
        query.close();
        return color;
    }

    // ---- импорт остатков оборудования -------
    static boolean importRests(ContentResolver cr,
                               MyDatabase db,
                               String filedata,
                               boolean add // добавить к старым остаткам (иначе таблица очищается)
    )
    {

        Uri uri = MTradeContentProvider.EQUIPMENT_RESTS_CONTENT_URI; // остатки оборудования

        // очистим таблицу
        if (!add) {
            cr.delete(uri, null, null);
        };

        // The size 300 must match the two ">= 300" flush checks below.
        ContentValues[] contentValuesArr = new ContentValues[300];

        int contentValuesArrCnt = 0;

        // добавляем построчно остатки
        String[] ss = filedata.split("\n");
        String s;

        // -109 marks "version not read yet". After the version line the counter becomes -108, and
        // the next line must be an integer. Lines after that fall through the switch until the
        // first "@@@" resets the counter to 0.
        int fld_num = -109;

        // версия остатков на устройстве не старее присланной - дальше не читаем
        boolean versionIsCurrent = false;

        AppState appState = AppState.getInstance();

        MyDatabase.OrderDraft draft = new MyDatabase.OrderDraft();

        int ver;

        for (String s1 : ss) {
            // Once the version is found to be current, nothing more is read. The table stays as it
            // was, but the version is still written to params and true is returned.
            if (versionIsCurrent) {
                break;
            }

            // первая строка - версия остатков, "@@@" - начало очередной записи,
            // "@@@#..." - удаление отдельных строк (только при добавлении к старым остаткам)
            s = s1.replace("\r","");

            // Blank lines are skipped only before the version line. After it, an empty line is a
            // real, empty field value and still advances fld_num.
            if (!s.isEmpty() || fld_num != -109) { // начиная с любого не пустого значения, далее все, включая и пустые, сохраняем
                if (s.equals("@@@")) {
                    // сохраняем предыдущую запись
                    if (fld_num >= 5) {
                        ContentValues cv = new ContentValues();
                        cv.put("client_id", draft.clientId.value);
                        cv.put("agreement_id", draft.agreementId.value);
                        cv.put("nomenclature_id", draft.nomenclatureId.value);
                        cv.put("distr_point_id", draft.distrPointId.value);
                        cv.put("doc_id", draft.docId.value);
                        cv.put("doc_descr", draft.docDescr);
                        cv.put("date", draft.date);
                        cv.put("datepast", draft.datePast);
                        cv.put("quantity", draft.quantity);
                        cv.put("sum", draft.sum);
                        cv.put("flags", draft.flags);

                        contentValuesArr[contentValuesArrCnt] = cv;

                        // Rows are sent in batches of exactly 300, the size of contentValuesArr.
                        // After a flush, the array is overwritten in place from index 0.
                        if (++contentValuesArrCnt >= 300) {
                            cr.bulkInsert(uri, contentValuesArr);
                            contentValuesArrCnt = 0;
                        }
                    }
                    fld_num = 0;

                } else if (add && s.length() > 4 && s.substring(0,4).equals("@@@#")) {

                    // набор идентификаторов определяется длиной строки
                    int stock_id_flags =
                            (appState.config.extendedFormat
                            ||
                            appState.config.restsByDistrPoint
                            ||
                            appState.config.restsWithoutAgreement
                            ||
                            appState.config.restsIgnoreAgreement)
                                    ? 1 : 0;

                    int len = s.length();

                    // When any lock flag is set, agreement_id is stored empty (see field 6).
                    // Deletions therefore match on distr_point_id in place of agreement_id. The
                    // two checks must use the same set of flags.
                    if (stock_id_flags == 1) {
                        switch (len) {
                            case 31:
                                cr.delete(uri,"client_id=? and nomenclature_id=? and distr_point_id=?",
                                        new String[] {
                                                s.substring(4, 13),
                                                s.substring(13, 22),
                                                s.substring(22, 31)});
                                break;
                            case (40): // по идентификаторам контрагента, номенклатуре, адресу точки отгрузки и документу
                                cr.delete(uri,"client_id=? and nomenclature_id=? and distr_point_id=? and doc_id=?",
                                        new String[] {
                                                s.substring(4, 13),
                                                s.substring(13, 22),
                                                s.substring(22, 31),
                                                s.substring(31, 40)});
                                break;
                            case (112): // по идентификаторам контрагента, номенклатуре и адресу точки отгрузки
                                cr.delete(uri,"client_id=? and nomenclature_id=? and distr_point_id=?",
                                        new String[] {
                                                s.substring(4, 40),
                                                s.substring(40, 76),
                                                s.substring(76, 112)});
                                break;
                            case (148): // по идентификаторам контрагента, номенклатуре, адресу точки отгрузки и документу
                                cr.delete(uri,"client_id=? and nomenclature_id=? and distr_point_id=? and doc_id=?",
                                        new String[] {
                                                s.substring(4, 40),
                                                s.substring(40, 76),
                                                s.substring(76, 112),
                                                s.substring(112, 148)});
                                break;
                        }
                    } else {
                        switch (len) {
                            case 31:
                                cr.delete(uri, "client_id=? and agreement_id=? and nomenclature_id=?",
                                        new String[]{s.substring(4, 13), s.substring(13, 22), s.substring(22, 31)});
                                break;
                            case (40): // по идентификаторам контрагента, договора, номенклатуре и документу
                                cr.delete(uri, "client_id=? and agreement_id=? and nomenclature_id=? and doc_id=?",
                                        new String[]{s.substring(4, 13), s.substring(13, 22), s.substring(22, 31), s.substring(31, 40)});
                                break;
                            case (112): // по идентификаторам контрагента, договора и номенклатуре
                                cr.delete(uri, "client_id=? and agreement_id=? and nomenclature_id=?",
                                        new String[]{s.substring(4, 40), s.substring(40, 76), s.substring(76, 112)});
                                break;
                            case (148): // по идентификаторам контрагента, договора, номенклатуре и документу
                                cr.delete(uri, "client_id=? and agreement_id=? and nomenclature_id=? and doc_id=?",
                                        new String[]{s.substring(4, 40), s.substring(40, 76), s.substring(76, 112), s.substring(112, 148)});
                                break;
                            case (149): // по идентификаторам контрагента, договора и номенклатуре
                                cr.delete(uri, "client_id=? and agreement_id=? and nomenclature_id=?",
                                        new String[]{s.substring(4, 40), s.substring(40, 76), s.substring(76, 149)});
                                break;
                            case (185): // по идентификаторам контрагента, договора, номенклатуре и документу
                                cr.delete(uri, "client_id=? and agreement_id=? and nomenclature_id=? and doc_id=?",
                                        new String[]{s.substring(4, 40), s.substring(40, 76), s.substring(76, 149), s.substring(149, 185)});
                                break;
                        }
                    }
                    // A deletion line starts a fresh record. Fields read since the last "@@@" are
                    // not saved.
                    fld_num = 0;

                } else {

                    // поля остатка номенклатуры
                    switch (fld_num) {
                        case -109: // версия

                            if (add) {
                                // A non-numeric version line throws NumberFormatException out of
                                // this method. By then the table may already have been cleared
                                // when add is false.
                                ver = Integer.parseInt(s);
                                // A non-negative version that is not newer than the one on the
                                // device means these rests are already loaded, so reading stops at
                                // once. A negative version means a full replacement: for -12,
                                // equipmentRestsVersion becomes 12, the table is cleared, and add is
                                // switched off so that later "@@@#" lines are no longer treated as
                                // deletions. Any other version is simply stored.
                                if (db.equipmentRestsVersion >= ver && ver >= 0) {
                                    versionIsCurrent = true;
                                } else if (ver < 0) { // пришла новая версия справочника
                                    db.equipmentRestsVersion = -ver; // сохраняем эту версию
                                    // и очищаем таблицу остатков
                                    cr.delete(uri, null, null);

                                    add = false;
                                } else {
                                    db.equipmentRestsVersion = ver;
                                }
                            } else {
                                db.equipmentRestsVersion = Integer.parseInt(s);
                            }
                            break;
                        case -108: {
                            // число проверяется, но не используется
                            Integer.parseInt(s);
                            break;
                        }
                        case (0): // client_id
                        {
                            draft.clientId = new MyDatabase.MyID(s);
                            break;
                        }
                        case (1): // nomencl_id
                        {
                            draft.nomenclatureId = new MyDatabase.MyID(s);
                            break;
                        }
                        case (2): // distr_point_id
                        {
                            draft.distrPointId = new MyDatabase.MyID(s);
                            break;
                        }
                        case (3): // количество
                        {
                            draft.quantity = Double.parseDouble(s);
                            break;
                        }
                        case (4): // сумма
                        {
                            draft.sum = Double.parseDouble(s);
                            break;
                        }
                        case (5): // флаги
                        {
                            draft.flags = Integer.parseInt(s);
                            break;
                        }
                        case (6): // договор
                        {
                            // With any lock flag set, the agreement ID is replaced by an empty ID,
                            // so the incoming value is never stored.
                            if ( // скрываем номер договора
                                    appState.config.extendedFormat
                                            ||
                                            appState.config.restsByDistrPoint
                                            ||
                                            appState.config.restsWithoutAgreement
                                            ||
                                            appState.config.restsIgnoreAgreement) {
                                draft.agreementId = new MyDatabase.MyID();
                            } else
                                draft.agreementId = new MyDatabase.MyID(s);
                            break;
                        }
                        case (7): // doc_id
                        {
                            draft.docId = new MyDatabase.MyID(s);
                            break;
                        }
                        case (8): // doc_descr
                        {
                            draft.docDescr = new String(s);
                            break;
                        }
                        case (9): // date
                        {
                            draft.date = new String(s);
                            break;
                        }
                        case (10): // датапаст
                        {
                            draft.datePast = new String(s);
                            break;
                        }
                    };
                    fld_num++;
                }
            }
        }

        // The last record has no closing "@@@", so it is saved here under the same five-field
        // rule.
        if (fld_num >= 5) { // последняя запись

            ContentValues cv = new ContentValues();
            cv.put("client_id", draft.clientId.value);
            cv.put("agreement_id", draft.agreementId.value);
            cv.put("nomenclature_id", draft.nomenclatureId.value);
            cv.put("distr_point_id", draft.distrPointId.value);
            cv.put("doc_id", draft.docId.value);
            cv.put("doc_descr", draft.docDescr);
            cv.put("date", draft.date);
            cv.put("datepast", draft.datePast);
            cv.put("quantity", draft.quantity);
            cv.put("sum", draft.sum);
            cv.put("flags", draft.flags);

            contentValuesArr[contentValuesArrCnt] = cv;

            if (++contentValuesArrCnt >= 300) {
                cr.bulkInsert(uri, contentValuesArr);
                contentValuesArrCnt = 0;
            }
        };

        // The remaining partial batch is copied into an array of exact size. Otherwise entries
        // left over from the previous full batch would be inserted a second time.
        if (contentValuesArrCnt>0) {
            ContentValues[] contentValuesArr2 = new ContentValues[contentValuesArrCnt];
            for (int i=0; i<contentValuesArrCnt; i++) contentValuesArr2[i] = contentValuesArr[i];
            cr.bulkInsert(uri,contentValuesArr2);
        }

        // записываем версию остатков в params
        ContentValues cv = new ContentValues();
        // The version is written even when no rows were read. This includes the case where the
        // version was current and reading stopped early.
        String param_name = "EQUIPMENT_RESTS";
        cv.put("param",param_name);
        cv.put("ver",db.equipmentRestsVersion);
        cr.insert(MTradeContentProvider.VERSIONS_CONTENT_URI,cv);

        return true;
    }

    // ---- забираем данные сообщения -------
    static boolean loadMessage(ContentResolver cr,
                               MyDatabase db,
                               MyDatabase.MessageRecord message,
                               long message_id)
    {
        Uri uri = MTradeContentProvider.MESSAGES_CONTENT_URI;

        // сортировка всегда ДатаВремя
        String selection = "_id=?";
        String[] selectionArgs = new String[] {Long.toString(message_id)};

        String sortOrder = "datetime desc";
        Cursor cur = cr.query( uri, null, selection, selectionArgs, sortOrder);

        if (cur != null) {
            int uidColumnIndex = cur.getColumnIndex("uid");
            int senderColumnIndex = cur.getColumnIndex("sender_id");
            int receiverColumnIndex = cur.getColumnIndex("receiver_id");
            int textColumnIndex = cur.getColumnIndex("text");
            int fnameColumnIndex = cur.getColumnIndex("fname");
            int datetimeColumnIndex = cur.getColumnIndex("datetime");
            int acknowledgedColumnIndex = cur.getColumnIndex("acknowledged");
            int versionColumnIndex = cur.getColumnIndex("ver");
            int type_idxColumnIndex = cur.getColumnIndex("type_idx");
            int client_idColumnIndex = cur.getColumnIndex("client_id");
            int date1ColumnIndex = cur.getColumnIndex("date1");
            int date2ColumnIndex = cur.getColumnIndex("date2");
            int reportColumnIndex = cur.getColumnIndex("report");

            if (cur.moveToFirst()) {
                // UUID.fromString throws on a malformed uid string.
                message.uid = UUID.fromString(cur.getString(uidColumnIndex));
                message.senderId = new MyDatabase.MyID(cur.getString(senderColumnIndex));
                message.receiverId = new MyDatabase.MyID(cur.getString(receiverColumnIndex));
                message.text = cur.getString(textColumnIndex);
                message.fname = cur.getString(fnameColumnIndex);
                message.datetime = cur.getString(datetimeColumnIndex);
                message.acknowledged = cur.getInt(acknowledgedColumnIndex);
                message.ver = cur.getInt(versionColumnIndex);
                message.typeIdx = cur.getInt(type_idxColumnIndex);
                message.clientId = new MyDatabase.MyID(cur.getString(client_idColumnIndex));
                // saveMessage writes nomenclature_id too; read back, it survives a load and save.
                message.nomenclatureId = new MyDatabase.MyID(cur.getString(cur.getColumnIndex("nomenclature_id")));
                message.date1 = cur.getString(date1ColumnIndex);
                message.date2 = cur.getString(date2ColumnIndex);
                message.report = cur.getString(reportColumnIndex);

                // Optional text fields are turned from null into "" so callers can use them
                // without null checks.
                if (message.date1==null) message.date1 = "";
                if (message.date2==null) message.date2 = "";
                if (message.report==null) message.report = "";

                // прочитали
                cur.close();

                // Only the first row is used. The message fields are filled only when a row
                // exists.
                return true; // всегда берем первое что находится

            }

            cur.close();

        } else {
            // если курсор не вернулся, то сигнализируем что ошибка
            return false;
        }

        // True is also returned when no row matched. In that case message is left exactly as
        // passed in, so true does not mean that a message was found.
        return true;
    }

    // возвращает цвет пользователя по его uid
    public static int getUidColor(ContentResolver cr, String uid) {
        int ret = 0;

        Cursor cur = cr.query(MTradeContentProvider.JOURNAL_CONTENT_URI,
                new String[] {"color"}, "uid=?", new String[] {uid}, "_id desc");
        // With "_id desc" ordering, the value is from the row with the largest _id. If no row
        // matches, the result is 0.
        if (cur.moveToNext()) {
            ret = cur.getInt(0);
        }; cur.close();
        return ret;
    }

    // удаление записей про версии документов
    static int deleteVersions (ContentResolver cr,
                               MyDatabase db,
                               String filedata)
    {

        ContentValues cv = new ContentValues();

        String[] ss = filedata.split("\n");

        int row_cnt = 0;
        int v = 0;

        for (String s1 : ss) {
            // первая непустая строка - число, остальные - удаляемые версии

            String s = s1.replace("\r", "");

            if (!s.isEmpty()) {

                if (v != 0) {
                    // Each later non-empty line is a version string, and every document version
                    // row matching it is deleted.
                    cr.delete(MTradeContentProvider.GPS_COORDS_CONTENT_URI, "version=?", new String[] {s});
                } else {
                    // The first non-empty line n is turned into -n-1. For example, "5" gives -6
                    // and "-3" gives 2. A non-numeric first line throws NumberFormatException.
                    row_cnt = -Integer.parseInt(s)-1;
                }

                v++;
            }
        }

        return row_cnt;
    }

    // ---- забираем данные заказа по _id заказа c его строками -------
    static boolean loadOrder(ContentResolver cr,
                             MyDatabase.OrderRecord order,
                             long order_id)
    {
        Uri uri = MTradeContentProvider.ORDERS_CONTENT_URI;

        // сортировка по дате документа
        String selection = "_id=?";
        String[] selectionArgs = new String[] {Long.toString(order_id)};

        String sortOrder = "datedoc desc";
        Cursor cur = cr.query( uri, null, selection, selectionArgs, sortOrder);

        if (cur != null) {
            int uidColumnIndex = cur.getColumnIndex("uid");
            int versionColumnIndex = cur.getColumnIndex("version");
            int version_ackColumnIndex = cur.getColumnIndex("version_ack");
            int versionPDAColumnIndex = cur.getColumnIndex("versionPDA");
            int versionPDA_ackColumnIndex = cur.getColumnIndex("versionPDA_ack");
            int idColumnIndex = cur.getColumnIndex("id");
            int numdocColumnIndex = cur.getColumnIndex("numdoc");
            int datedocColumnIndex = cur.getColumnIndex("datedoc");
            int client_idColumnIndex = cur.getColumnIndex("client_id");
            int agreement30_idColumnIndex = cur.getColumnIndex("agreement30_id");
            int agreement_idColumnIndex = cur.getColumnIndex("agreement_id");
            int distr_point_idColumnIndex = cur.getColumnIndex("distr_point_id");
            int commentColumnIndex = cur.getColumnIndex("comment");
            int comment_closingColumnIndex = cur.getColumnIndex("comment_closing");
            int comment_paymentColumnIndex = cur.getColumnIndex("comment_payment");
            int closed_not_fullColumnIndex = cur.getColumnIndex("closed_not_full");
            int curator_idColumnIndex = cur.getColumnIndex("curator_id");
            int datecoordColumnIndex = cur.getColumnIndex("datecoord");
            int latitudeColumnIndex = cur.getColumnIndex("latitude");
            int longitudeColumnIndex = cur.getColumnIndex("longitude");
            int datecreationColumnIndex = cur.getColumnIndex("datecreation");

            int gpsstateColumnIndex = cur.getColumnIndex("gpsstate");
            int gpstypeColumnIndex = cur.getColumnIndex("gpstype");
            int gpsaccuracyColumnIndex = cur.getColumnIndex("gpsaccuracy");

            int freezed_coord = cur.getColumnIndex("accept_coord");
            int dont_need_send = cur.getColumnIndex("dont_need_send");


            int pricetypeColumnIndex = cur.getColumnIndex("price_type_id");
            int stock_idColumnIndex = cur.getColumnIndex("stock_id");

            int sumDocColumn = cur.getColumnIndex("sum_doc");
            int sumShippingColumn = cur.getColumnIndex("sum_shipping");
            int weigh_docColumn = cur.getColumnIndex("weight_doc");

            int trade_typeColumnIndex = cur.getColumnIndex("trade_type");
            int bwColumnIndex = cur.getColumnIndex("bw");

            int stateColumn = cur.getColumnIndex("state");

            int shipping_typeColumn = cur.getColumnIndex("shipping_type");
            int shipping_timeColumn = cur.getColumnIndex("shipping_time");
            int shipping_time_bColumn = cur.getColumnIndex("shipping_begin_time");
            int shipping_time_eColumn = cur.getColumnIndex("shipping_end_time");
            int shipping_dateColumn = cur.getColumnIndex("shipping_date");

            int simple_discount_column = cur.getColumnIndex("simple_discount_id");
            int create_client_column = cur.getColumnIndex("create_client");
            int create_client_surname_column = cur.getColumnIndex("create_client_surname");
            int create_client_firstname_column = cur.getColumnIndex("create_client_firstname");
            int create_client_lastname_column = cur.getColumnIndex("create_client_lastname");

            int placenum_column = cur.getColumnIndex("place_num");
            int cardnum_column = cur.getColumnIndex("card_num");
            int pay_credit_column = cur.getColumnIndex("pay_credit");

            int quantMColumn = cur.getColumnIndex("quant_m");
            int quantWColumn = cur.getColumnIndex("quant_w");
            int quantMWColumn = cur.getColumnIndex("quant_mw");

            int manager_comment_column = cur.getColumnIndex("manager_comment");
            int theme_comment_column = cur.getColumnIndex("theme_comment");
            int phone_num_column = cur.getColumnIndex("phone_num");
            int old_id_column = cur.getColumnIndex("old_id");

            // On a fresh cursor, moveToNext positions on the first row. Lines and places are
            // cleared only when the order exists, so a false return leaves order untouched.
            if (cur.moveToNext()) {
                // строки
                order.lines.clear();
                order.places.clear();

                order.uid = UUID.fromString(cur.getString(uidColumnIndex));
                order.version = cur.getInt(versionColumnIndex);
                order.version_ack = cur.getInt(version_ackColumnIndex);
                order.versionPDA = cur.getInt(versionPDAColumnIndex);
                order.versionPDA_ack = cur.getInt(versionPDA_ackColumnIndex);
                order.id = new MyDatabase.MyID(cur.getString(idColumnIndex));
                // new String(...) throws NullPointerException on a null column. numdoc, datedoc,
                // comment, comment_closing and datecoord must therefore be non-null, unlike
                // comment_payment, which is checked.
                order.numdoc = new String(cur.getString(numdocColumnIndex));
                order.datedoc = new String(cur.getString(datedocColumnIndex));
                order.client_id = new MyDatabase.MyID(cur.getString(client_idColumnIndex));
                order.agreement30_id = new MyDatabase.MyID(cur.getString(agreement30_idColumnIndex));
                order.agreement_id = new MyDatabase.MyID(cur.getString(agreement_idColumnIndex));
                order.distr_point_id = new MyDatabase.MyID(cur.getString(distr_point_idColumnIndex));
                order.comment = new String(cur.getString(commentColumnIndex));
                order.comment_closing = new String(cur.getString(comment_closingColumnIndex));
                if (cur.getString(comment_paymentColumnIndex)==null) {
                    order.comment_payment = "";
                } else {
                    order.comment_payment = new String(cur.getString(comment_paymentColumnIndex));
                }
                order.closed_not_full = cur.getInt(closed_not_fullColumnIndex);
                order.curator_id = new MyDatabase.MyID(cur.getString(curator_idColumnIndex));
                order.datecoord = new String(cur.getString(datecoordColumnIndex));
                order.latitude = cur.getDouble(latitudeColumnIndex);
                order.longitude = cur.getDouble(longitudeColumnIndex);
                order.datecreation = cur.getString(datecreationColumnIndex);

                order.gpsstate = cur.getInt(gpsstateColumnIndex);
                order.gpstype = cur.getInt(gpstypeColumnIndex);
                order.gpsaccuracy = cur.getDouble(gpsaccuracyColumnIndex);
                order.accept_coord = cur.getInt(freezed_coord);

                order.dont_need_send = cur.getInt(dont_need_send);

                order.price_type_id = new MyDatabase.MyID(cur.getString(pricetypeColumnIndex));
                order.stock_id = new MyDatabase.MyID(cur.getString(stock_idColumnIndex));

                order.sumDoc = cur.getDouble(sumDocColumn);
                order.sumShipping = cur.getDouble(sumShippingColumn);
                order.weightDoc = cur.getDouble(weigh_docColumn);

                order.trade_type = tradeTypeFromCode(cur.getInt(trade_typeColumnIndex));
                order.bw = bwFromCode(cur.getInt(bwColumnIndex));

                order.state = E_ORDER_STATE.fromCode(cur.getInt(stateColumn));

                order.shipping_type = cur.getInt(shipping_typeColumn);
                order.shipping_time = cur.getInt(shipping_timeColumn);
                // Missing shipping window bounds default to "0000" and "2359", which covers the
                // whole day.
                order.shipping_begin_time = cur.getString(shipping_time_bColumn); if (order.shipping_begin_time==null) order.shipping_begin_time ="0000";
                order.shipping_end_time = cur.getString(shipping_time_eColumn); if (order.shipping_end_time==null) order.shipping_end_time ="2359";
                order.shipping_date = cur.getString(shipping_dateColumn);

                // The discount and client-creation columns are read only when simpleDiscounts is
                // on. Otherwise they are forced to an empty ID and 0, whatever the row holds.
                if (AppState.getInstance().config.simpleDiscounts) {
                    order.simple_discount_id = new MyDatabase.MyID(cur.getString(simple_discount_column));
                    order.create_client = cur.getInt(create_client_column);
                } else {
                    order.simple_discount_id = new MyDatabase.MyID();
                    order.create_client = 0;
                }
                // The new-client name fields are filled only when create_client is 1, and are ""
                // otherwise.
                if (order.create_client == 1) {
                    order.create_client_surname = cur.getString(create_client_surname_column);
                    order.create_client_firstname = cur.getString(create_client_firstname_column);
                    order.create_client_lastname = cur.getString(create_client_lastname_column);
                } else {
                    order.create_client_surname = "";
                    order.create_client_firstname = "";
                    order.create_client_lastname = "";
                };

                // stuff_places is cleared here and rebuilt below from the order's places.
                order.stuff_places = "";

                order.card_num = cur.getInt(cardnum_column);
                order.pay_credit = cur.getDouble(pay_credit_column);

                order.quant_mw = cur.getInt(quantMWColumn);

                order.manager_comment = cur.getString(manager_comment_column);
                order.theme_comment = cur.getString(theme_comment_column);
                order.phone_num = cur.getString(phone_num_column);

                order.old_id = cur.getInt(old_id_column);

                // прочитали
                cur.close();

                // читаем строки заказа
                cur = cr.query( MTradeContentProvider.ORDERS_LINES_CONTENT_URI, null, "order_id=?",
                        new String[]{Long.toString(order_id)}, "ordersLines._id ASC");

                if (cur != null) {
                    int nomIDColumnIndex = cur.getColumnIndex("nomenclature_id");

                    int quantityReqColumnIndex = cur.getColumnIndex("quantity_requested");
                    int quantityColumnIndex = cur.getColumnIndex("quantity");
                    int priceColumnIndex = cur.getColumnIndex("price");

                    int totalColumnIndex = cur.getColumnIndex("total");
                    int discountColumnIndex = cur.getColumnIndex("discount");
                    int kColumnIndex = cur.getColumnIndex("k");
                    int edColumnIndex = cur.getColumnIndex("ed");
                    int nchColumnIndex = cur.getColumnIndex("nomencl_descr");
                    int flagsColumnIndex = cur.getColumnIndex("flags");
                    int nomencl_weight_Column = cur.getColumnIndex("nomencl_weight_k_1");
                    int nomencl_node_Column = cur.getColumnIndex("nomencl_node_id");

                    int shipping_timeLineColumn = cur.getColumnIndex("shipping_time");
                    int comment_in_lineColumn = cur.getColumnIndex("comment_in_line");
                    int lineno_column = cur.getColumnIndex("lineno");

                    while (cur.moveToNext()) {
                        MyDatabase.OrderLine line = new MyDatabase.OrderLine();

                        line.nomenclatureId = new MyDatabase.MyID(cur.getString(nomIDColumnIndex));
                        line.quantityRequested = cur.getDouble(quantityReqColumnIndex);
                        line.quantity = cur.getDouble(quantityColumnIndex);
                        line.price = cur.getDouble(priceColumnIndex);

                        line.total = cur.getDouble(totalColumnIndex);
                        line.discount = cur.getDouble(discountColumnIndex);
                        line.coefficient = cur.getDouble(kColumnIndex);
                        line.ed = cur.getString(edColumnIndex);
                        line.nomenclDescr = cur.getString(nchColumnIndex);

                        line.flags = cur.getInt(flagsColumnIndex);
                        line.weight = cur.getDouble(nomencl_weight_Column);
                        line.shippingTime = cur.getString(shipping_timeLineColumn);
                        line.commentInLine = cur.getString(comment_in_lineColumn);
                        line.lineno = cur.getInt(lineno_column);
                        order.lines.add(line);
                    }
                    cur.close();
                }

                // заполняем места
                StringBuilder sb_places = new StringBuilder();

                cur = cr.query(MTradeContentProvider.ORDERS_PLACES_CONTENT_URI, null,
                        "order_id=?", new String[]{Long.toString(order_id)}, null);

                int place_id_column = cur.getColumnIndex("place_id");
                while (cur.moveToNext()) {
                    MyDatabase.OrderPlace op = new MyDatabase.OrderPlace();

                    op.placeId = new MyDatabase.MyID(cur.getString(place_id_column));

                    // Each place's description is looked up by its ID, with "?" used when no
                    // description row exists.
                    Cursor cur1 = cr.query(MTradeContentProvider.DESCR_URI,new String[]{"descr"}, "id=?", new String[] { op.placeId.toString() }, null);
                    if (cur1.moveToFirst()) {
                        op.descr = cur1.getString(0);
                    } else {
                        op.descr = "?";
                    }
                    cur1.close();

                    order.places.add(op);
                    // составим строку для вывода в заказах
                    if (sb_places.length()>0) sb_places.append(", ");
                    sb_places.append(op.descr);
                }
                order.stuff_places = sb_places.toString();
                cur.close();

                return true;
            }

            cur.close();
        }

        // False is returned when the order query gives no cursor or no row with this _id.
        return false;
    }

    /*
    возвращает _id последней по дате документа записи с данным uid
    */
    public static long findLatestId(ContentResolver msCR, Uri uri, String UID) {
        // When several rows share the uid, the one with the newest datedoc wins; -1 means no row.
        Cursor rCur = msCR.query(
                uri
                , new String[]{"_id"}
                , "uid=?"
                , new String[]{UID}
                , "datedoc desc");
        long ID = (rCur.moveToNext()) ? rCur.getLong(0) : -1;
        rCur.close();
        return ID;
    }


    /**
     * *********************** Функции импорта принятых сообщений  ******************************
     */

    static boolean importMessages(ContentResolver msCR, MyDatabase mb, String text, boolean isUpdate) {
        String value;
        // -109 means "before the first @@@". Only in this state are empty lines skipped; after it
        // every line, empty or not, is taken as a field. A non-empty header line here moves the
        // counter to -108, and the next line must then parse as an integer or
        // NumberFormatException leaves the method.
        int currentParam = -109;
        MyDatabase.MessageRecord aMessage = new MyDatabase.MessageRecord();

        // A full import empties the table first; an update keeps existing rows and applies changes
        // on top.
        if (!isUpdate) {
            msCR.delete(MTradeContentProvider.MESSAGES_CONTENT_URI, null, null);
        }

        // A trailing "\r" is removed from each line below, so "\n" and "\r\n" endings parse the
        // same.
        String[] lines = text.split("\n");

        for (String line : lines) {

            value = line.replace("\r", "");

            if (
                    !(value.isEmpty()) || (currentParam != -109)) {
                // "@@@" both closes the previous record and opens a new one. The previous record
                // is written only if all eight fields (counter 0..7) were read, so a partial
                // record is dropped. Lines after the eighth field are ignored until the next
                // marker.
                if ((value.equals("@@@"))) {
                    if (currentParam >= 8) {
                        // In update mode bit 16 of the stored row is carried over when the
                        // incoming flags have neither bit 4 nor bit 16, the stored flags have 16
                        // but not 4, and the versions match. Example: incoming 0, stored 16, same
                        // ver gives 16; stored 20 leaves it 0.
                        if (isUpdate) {
                            Cursor tCur = msCR.query(MTradeContentProvider.MESSAGES_CONTENT_URI, new String[]{"ver", "acknowledged"}, "uid=?", new String[]{aMessage.uid.toString()}, null);
                            if (tCur != null) {
                                if (tCur.moveToNext()) {
                                    int colAcknowledged = tCur.getColumnIndex("acknowledged");
                                    int colVer = tCur.getColumnIndex("ver");

                                    int acknowledged = tCur.getInt(colAcknowledged);
                                    int ver = tCur.getInt(colVer);

                                    if (
                                            !((aMessage.acknowledged & 4) != 0) &&
                                                    !((aMessage.acknowledged & 16) != 0) &&
                                                    !((acknowledged & 4) != 0) &&
                                                    ((acknowledged & 16) != 0) &&
                                                    aMessage.ver == ver)
                                        aMessage.acknowledged |= 16;
                                }
                            }
                        }

                        // Bit 1 in the flags makes the record a delete by uid instead of an
                        // insert.
                        if ((aMessage.acknowledged & 1) != 0) {
                            msCR.delete(MTradeContentProvider.MESSAGES_CONTENT_URI, "uid=?", new String[]{aMessage.uid.toString()});
                        } else {
                            ContentValues cv = new ContentValues();
                            cv.put("uid", aMessage.uid.toString());
                            cv.put("sender_id", aMessage.senderId.toString());
                            cv.put("receiver_id", aMessage.receiverId.toString());
                            cv.put("text", aMessage.text);
                            cv.put("fname", aMessage.fname);
                            cv.put("datetime", aMessage.datetime);
                            cv.put("acknowledged", aMessage.acknowledged);
                            cv.put("ver", aMessage.ver);

                            msCR.insert(MTradeContentProvider.MESSAGES_CONTENT_URI, cv);
                        }
                    }
                    currentParam = 0;
                } else if ((isUpdate) && (value.length() > 4) && ((value.substring(0, 4)).equals("@@@#"))) {
                    msCR.delete(MTradeContentProvider.MESSAGES_CONTENT_URI, "uid=?", new String[]{value.substring(4)});

                    currentParam = 0;
                } else {
                    switch (currentParam) {
                        case -108:
                            Integer.parseInt(value);
                            break;
                        case 0:
                            // Braces around the uid are removed, so both "{...}" and bare forms
                            // are accepted.
                            aMessage.uid = UUID.fromString(value.replace("{", "").replace("}", ""));
                            break;
                        case 1:
                            aMessage.acknowledged = Integer.parseInt(value);
                            break;
                        case 2:
                            aMessage.senderId = new MyDatabase.MyID(value);
                            break;
                        case 3:
                            aMessage.receiverId = new MyDatabase.MyID(value);
                            break;
                        case 4:
                            aMessage.text = new String(value);
                            break;
                        case 5:
                            aMessage.fname = new String(value);
                            break;
                        case 6:
                            aMessage.datetime = new String(value);
                            break;
                        case 7:
                            aMessage.ver = Integer.parseInt(value);
                            break;
                    }

                    currentParam++;
                }
            }
        }

        // The last record needs no closing "@@@"; it is written here under the same rules as
        // inside the loop.
        if (currentParam >= 8) {
            if (isUpdate) {
                Cursor tCur = msCR.query(MTradeContentProvider.MESSAGES_CONTENT_URI, new String[]{"ver", "acknowledged"}, "uid=?", new String[]{aMessage.uid.toString()}, null);
                if (tCur != null) {
                    if (tCur.moveToNext()) {
                        int colAcknowledged = tCur.getColumnIndex("acknowledged");
                        int colVer = tCur.getColumnIndex("ver");

                        int acknowledged = tCur.getInt(colAcknowledged);
                        int ver = tCur.getInt(colVer);

                        if (
                                !((aMessage.acknowledged & 4) != 0) &&
                                        !((aMessage.acknowledged & 16) != 0) &&
                                        !((acknowledged & 4) != 0) &&
                                        ((acknowledged & 16) != 0) &&
                                        aMessage.ver == ver)
                            aMessage.acknowledged |= 16;
                    }
                }
            }

            if ((aMessage.acknowledged & 1) != 0) {
                msCR.delete(MTradeContentProvider.MESSAGES_CONTENT_URI, "uid=?", new String[]{aMessage.uid.toString()});
            } else {
                ContentValues cv = new ContentValues();
                cv.put("uid", aMessage.uid.toString());
                cv.put("sender_id", aMessage.senderId.toString());
                cv.put("receiver_id", aMessage.receiverId.toString());
                cv.put("text", aMessage.text);
                cv.put("fname", aMessage.fname);
                cv.put("datetime", aMessage.datetime);
                cv.put("acknowledged", aMessage.acknowledged);
                cv.put("ver", aMessage.ver);

                msCR.insert(MTradeContentProvider.MESSAGES_CONTENT_URI, cv);
            }
        }


        // Always true; malformed lines show up as exceptions, never as a false result.
        return true;
    }

    /********************************************* общие функции *******************************
     */

    /*
    загружает платеж наличнами
     */
    static boolean loadCashPayment(ContentResolver msCR, MyDatabase.CashPaymentRecord cashPgR, long ID) {
        // ID 0 is rejected without a query. False is also returned when no row matches.
        if (ID == 0) return false;

        Cursor rCur = msCR.query(
                MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI
                , null
                , "cash_payments._id=?"
                , new String[]{Long.toString(ID)}
                , "datedoc desc");
        if (rCur != null) {
            int colUID = rCur.getColumnIndex("uid");
            int colVersion = rCur.getColumnIndex("version");
            int colVersion_ack = rCur.getColumnIndex("version_ack");
            int colVersionPDA = rCur.getColumnIndex("versionPDA");
            int colVersionPDA_ack = rCur.getColumnIndex("versionPDA_ack");
            int colID = rCur.getColumnIndex("id");
            int colNumDoc = rCur.getColumnIndex("numdoc");
            int colDateDoc = rCur.getColumnIndex("datedoc");
            int colClient_ID = rCur.getColumnIndex("client_id");
            int colAgreement_ID = rCur.getColumnIndex("agreement_id");
            int colDocComment = rCur.getColumnIndex("comment");
            int colCommentClosing = rCur.getColumnIndex("comment_closing");
            int colCurator_ID = rCur.getColumnIndex("curator_id");
            int colManagerDescr = rCur.getColumnIndex("manager_descr");
            int colOrgDescr = rCur.getColumnIndex("organization_descr");
            int colSummDoc = rCur.getColumnIndex("sum_doc");
            int colPaymentState = rCur.getColumnIndex("state");
            int colVicariousPowerID = rCur.getColumnIndex("vicarious_power_id");
            int colVicariousPowerDescr = rCur.getColumnIndex("vicarious_power_descr");
            int colDateCoord = rCur.getColumnIndex("datecoord");
            int colLatitude = rCur.getColumnIndex("latitude");
            int colLongitude = rCur.getColumnIndex("longitude");
            int colDateCreation = rCur.getColumnIndex("datecreation");
            int colGpsState = rCur.getColumnIndex("gpsstate");
            int colGpsType = rCur.getColumnIndex("gpstype");
            int colGpsAccuracy = rCur.getColumnIndex("gpsaccuracy");
            int colAcceptCoord = rCur.getColumnIndex("accept_coord");
            int colDistrPointID = rCur.getColumnIndex("distr_point_id");

            // Only the first row is read.
            if (rCur.moveToNext()) {
                cashPgR.uid = UUID.fromString(rCur.getString(colUID));
                cashPgR.version = rCur.getInt(colVersion);
                cashPgR.versionAck = rCur.getInt(colVersion_ack);
                cashPgR.versionPDA = rCur.getInt(colVersionPDA);
                cashPgR.versionPDAAck = rCur.getInt(colVersionPDA_ack);
                cashPgR.id = new MyDatabase.MyID(rCur.getString(colID));
                cashPgR.numdoc = new String(rCur.getString(colNumDoc));
                cashPgR.datedoc = new String(rCur.getString(colDateDoc));
                cashPgR.clientId = new MyDatabase.MyID(rCur.getString(colClient_ID));
                cashPgR.agreementId = new MyDatabase.MyID(rCur.getString(colAgreement_ID));
                cashPgR.comment = new String(rCur.getString(colDocComment));
                cashPgR.commentClosing = new String(rCur.getString(colCommentClosing));
                cashPgR.managerId = new MyDatabase.MyID(rCur.getString(colCurator_ID));

                cashPgR.stuffManagerName = rCur.getString(colManagerDescr);
                cashPgR.stuffOrganizationName = StringUtils.orDefault(rCur.getString(colOrgDescr), "");
                cashPgR.sumDoc = rCur.getDouble(colSummDoc);
                cashPgR.state = E_PAYMENT_STATE.fromCode(rCur.getInt(colPaymentState));
                cashPgR.vicariousPowerId = new MyDatabase.MyID(rCur.getString(colVicariousPowerID));
                cashPgR.vicariousPowerDescr = rCur.getString(colVicariousPowerDescr);

                cashPgR.datecoord = new String(rCur.getString(colDateCoord));
                cashPgR.latitude = rCur.getDouble(colLatitude);
                cashPgR.longitude = rCur.getDouble(colLongitude);
                cashPgR.datecreation = rCur.getString(colDateCreation);
                cashPgR.gpsstate = rCur.getInt(colGpsState);
                cashPgR.gpstype = rCur.getInt(colGpsType);
                cashPgR.gpsaccuracy = rCur.getDouble(colGpsAccuracy);
                cashPgR.accept_coord = rCur.getInt(colAcceptCoord);

                cashPgR.distrPointId = new MyDatabase.MyID(rCur.getString(colDistrPointID));

                rCur.close();
                return true;
            }
        }
        return false;
    }

    /*
    возвращает _id последней по дате документа записи с данным uid, не являющейся резервной копией редактирования
    */
    public static long findEditableId(ContentResolver msCR, String UID) {
        // Rows marked editing_backup are skipped, so the result is the newest non-backup row for
        // the uid; -1 when there is none.
        Cursor rCur = msCR.query(
                MTradeContentProvider.ORDERS_CONTENT_URI
                , new String[]{"_id"}
                , "uid=? and editing_backup=0"
                , new String[]{UID}
                , "datedoc desc");
        long ID = (rCur.moveToNext()) ? rCur.getLong(0) : -1;
        rCur.close();
        return ID;
    }

    static void noOp(ContentResolver msCR) {
    }


    /**
     * режимы разбора
     */
    static public enum ParseMode
    {
        E_MODE_INIT, E_MODE_UNKNOWN, E_MODE_NODE, E_MODE_MESSAGES, E_MODE_MESSAGE, E_MODE_MESSAGE_TEXT, E_MODE_MESSAGE_REPORT,
        E_MODE_AGENTS, E_MODE_AGENT_RECORD, E_MODE_AGENT_TO_DELETE,
        E_MODE_AGREEMENTS, E_MODE_AGREEMENT_RECORD, E_MODE_AGREEMENT_TO_DELETE,
        E_MODE_CLIENTS, E_MODE_CLIENT_RECORD, E_MODE_CLIENT_TO_DELETE,
        E_MODE_CURATORS, E_MODE_CURATOR_RECORD, E_MODE_CURATOR_TO_DELETE,
        E_MODE_DEBTS, E_MODE_DEBT_RECORD, E_MODE_DEBT_TO_DELETE, E_MODE_DEBTS_EXT, E_MODE_DEBT_EXT_RECORD, E_MODE_DEBT_EXT_TO_DELETE,
        E_MODE_EQUIPMENT, E_MODE_EQUIPMENT_RECORD, E_MODE_EQUIPMENT_TO_DELETE,
        E_MODE_EQUIPMENT_RESTS, E_MODE_EQUIPMENT_REST_RECORD, E_MODE_EQUIPMENT_REST_TO_DELETE,
        E_MODE_NOMENCLATURE, E_MODE_NOMENCLATURE_RECORD, E_MODE_NOMENCLATURE_TO_DELETE,
        E_MODE_ORDERS_M, E_MODE_ORDERS_M_RECORD, E_MODE_ORDERS_M_LINE,
        E_MODE_ORGANIZATIONS, E_MODE_ORGANIZATION_RECORD, E_MODE_ORGANIZATION_TO_DELETE,
        E_MODE_PRICES, E_MODE_PRICE_RECORD, E_MODE_PRICE_TO_DELETE,
        E_MODE_PRICES_AGREEMENTS30, E_MODE_PRICES_AGREEMENTS30_RECORD, E_MODE_PRICES_AGREEMENTS30_TO_DELETE,
        E_MODE_PRICE_TYPES, E_MODE_PRICE_TYPE_RECORD, E_MODE_PRICE_TYPE_TO_DELETE,
        E_MODE_RESTS, E_MODE_REST_RECORD, E_MODE_REST_TO_DELETE,
        E_MODE_ROUTE_DATES, E_MODE_ROUTE_DATE_RECORD, E_MODE_ROUTE_DATE_TO_DELETE,
        E_MODE_ROUTES, E_MODE_ROUTE_RECORD, E_MODE_ROUTE_LINE, E_MODE_ROUTE_TO_DELETE,
        E_MODE_STOCKS, E_MODE_STOCK_RECORD, E_MODE_STOCK_TO_DELETE,
        E_MODE_SUM_SHIPPING_NOTIFICATIONS_M, E_MODE_SUM_SHIPPING_NOTIFICATIONS_M_RECORD,
        E_MODE_DISTR_POINTS, E_MODE_DISTR_POINT_RECORD, E_MODE_DISTR_POINT_TO_DELETE,

        E_MODE_DISTRIBS_CONTRACTS, E_MODE_DISTRIBS_CONTRACT_RECORD, E_MODE_DISTRIBS_CONTRACT_TO_DELETE,

        E_MODE_VICARIOUS_POWER, E_MODE_VICARIOUS_POWER_RECORD, E_MODE_VICARIOUS_POWER_TO_DELETE,
        E_MODE_PAYMENTS_M, E_MODE_PAYMENTS_M_RECORD,
        E_MODE_REFUNDS_M, E_MODE_REFUNDS_M_RECORD, E_MODE_REFUNDS_M_LINE,
        E_MODE_DISTRIBS_M, E_MODE_DISTRIBS_M_RECORD,
        E_MODE_VISIT_M, E_MODE_VISIT_M_RECORD, E_MODE_VISIT_M_LINE,
        E_MODE_GPS_M, E_MODE_GPS_M_RECORD,
        E_MODE_SALES_HISTORY_HEADERS, E_MODE_SALES_HISTORY_HEADERS_RECORD

    }


}
