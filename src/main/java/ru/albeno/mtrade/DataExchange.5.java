package ru.albeno.mtrade;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.UUID;
import org.xmlpull.v1.XmlSerializer;

public class DataExchange {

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
	 * Writes the document preamble with CRLF line ends: 0, the options code, "@@@", the client
	 * uid, then the version. With code 7 and version 3: "0\r\n7\r\n@@@\r\n<uid>\r\n3\r\n".
	 */
	static void writeDocumentHeader(BufferedWriter bw, UUID uuidClient, int newVersion) throws IOException {
		bw.write(String.format("%d\r\n", 0));
		bw.write(String.format("%d\r\n", AppSettings.getInstance().options.code));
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
						mnewr.client_id= new MyDatabase.MyID(estr);
						break;
					case 4:
						// куратор
						mnewr.curator_id= new MyDatabase.MyID(estr);
						break;
					case 5:
						// торговая точка
						mnewr.distr_point_id= new MyDatabase.MyID(estr);
						break;
					case 6:
						// номенклатура
						mnewr.nomenclature_id= new MyDatabase.MyID(estr);
						break;
					case 7:
						// количество
						mnewr.quantity= ConfigFlags.parseDouble(estr);
						break;
					case 8:
						// цена
						mnewr.price = ConfigFlags.parseDouble(estr);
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
                cv.put("client_id", mnewr.client_id.toString());
                cv.put("curator_id", mnewr.curator_id.toString());
                cv.put("distr_point_id", mnewr.distr_point_id.toString());
                cv.put("nomenclature_id", mnewr.nomenclature_id.toString());
                cv.put("quantity", mnewr.quantity);
                cv.put("price", mnewr.price);
				cvals[reccnt++] = cv;
				// Rows go in batches of 300 to limit bulkInsert size. The array is reused
				// afterwards.
				if(reccnt==maxRecs) {
					// буфер заполнен - вставляем пакетом
					cr.bulkInsert(MTradeContentProvider.MOVEMENTS_CONTENT_URI, cvals);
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
			cr.bulkInsert(MTradeContentProvider.MOVEMENTS_CONTENT_URI, cvals2);
		}
		// cохранить версию
        ContentValues cv = new ContentValues();
        cv.put("param", uuidB.toString());
        cv.put("ver", targetVersion);
        cr.insert(MTradeContentProvider.MOVEMENTS_VERSIONS_CONTENT_URI, cv);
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
            cv.put("sender_id", msg.sender_id.toString());
            cv.put("receiver_id", msg.receiver_id.toString());
            cv.put("text", msg.text);
            cv.put("fname", msg.fname);
            cv.put("datetime", msg.datetime);
            cv.put("acknowledged", msg.acknowledged);
            cv.put("ver", msg.ver);
            cv.put("type_idx", msg.type_idx);
            cv.put("date1", msg.date1);
            cv.put("date2", msg.date2);
            cv.put("client_id", msg.client_id.toString());
            cv.put("nomenclature_id", msg.nomenclature_id.toString());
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
					data.priceProcent = ConfigFlags.parseDouble(line);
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
		cv.put("state", overwrite.state.value());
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
				cr.update(MTradeContentProvider.ORDERS_BACKUP_CONTENT_URI, cv, "_id=? and editing_backup=0", new String[] { Long.toString(dbid) });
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
				cv.put("nomenclature_id", l.nomenclature_id.toString());
				// Each line stores the order's client, not a per-line client.
				cv.put("client_id", overwrite.client_id.toString());
				cv.put("quantity_requested", l.quantity_requested);
				cv.put("quantity", l.quantity);
				cv.put("price", l.price);
				cv.put("total", l.total);
				cv.put("discount", l.discount);
				cv.put("k", l.k);
				cv.put("ed", l.ed);
				cv.put("shipping_time", l.shipping_time);
				cv.put("comment_in_line", l.comment_in_line);
				cv.put("lineno", l.lineno);
				cvl2[overwrite.lines.indexOf(l)] = cv;
			}
			cr.bulkInsert(MTradeContentProvider.ORDERS_LINES_CONTENT_URI, cvl2);
		} // строки заказа
		if(AppSettings.getInstance().options.usePlaces) {
			// места заказа
			cr.delete(MTradeContentProvider.ORDERS_PLACES_CONTENT_URI, "order_id=?", new String[] { Long.toString(dbid) });
			// Places are replaced the same way as lines. An empty list still deletes the old
			// places.
			ContentValues cvl2[] = new ContentValues[overwrite.places.size()];
			for(MyDatabase.OrderPlace l : overwrite.places) {
				cv = new ContentValues();
				cv.put("order_id", Long.toString(dbid));
				cv.put("place_id", l.place_id.toString());
				cvl2[overwrite.places.indexOf(l)] = cv;
			}
			cr.bulkInsert(MTradeContentProvider.ORDERS_PLACES_CONTENT_URI, cvl2);
		}
		return dbid;
	}
}
