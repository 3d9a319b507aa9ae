package ru.albeno.mtrade;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;
import org.xmlpull.v1.XmlSerializer;

public class DataExchange {

	static boolean importPrices(ContentResolver res, MyDatabase db, String file_path, boolean bPartialLoad) {
		ContentValues pdu[] = new ContentValues[300];
		int nps = 0;
		if (!bPartialLoad) {
			// удаляем записи
			res.delete(MTradeContentProvider.PRICES_CONTENT_URI, null, null);
		}
		AppSettings settings = AppSettings.getInstance();
		MyDatabase.PriceRecord p = new MyDatabase.PriceRecord();
		String lines[] = file_path.split("\n");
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
					it.put("nomenclature_id", p.nomenclature_id.m_id);
					it.put("price_type_id", p.price_type_id.m_id);
					it.put("ed_izm_id", p.ed_izm_id.m_id);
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
				if (settings.params.useLongIds && st.length() == 113) {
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
			it.put("nomenclature_id", p.nomenclature_id.m_id);
			it.put("price_type_id", p.price_type_id.m_id);
			it.put("ed_izm_id", p.ed_izm_id.m_id);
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
		writer.write(String.format("%d\r\n", AppSettings.getInstance().params.formatVersion));
		writer.write("@@@\r\n");
		writer.write(client_id.toString());
		writer.write("\r\n");
		writer.write(String.format("%d\r\n", ver));
	}

	static boolean importPriceTypes(ContentResolver res, MyDatabase db, String file_path, boolean bPartialLoad) {
		if (!bPartialLoad) {
			res.delete(MTradeContentProvider.PRICETYPES_CONTENT_URI, null, null);
		}
		MyDatabase.PriceTypeRecord p = new MyDatabase.PriceTypeRecord();
		String lines[] = file_path.split("\n");
		int col = -109;
		boolean last_rec = false;
		for(String st: lines) {
			if (last_rec) break;
			st = st.replace("\r","");
			if (st.isEmpty() && col == -109) continue;
			if (st.equals("@@@")) {
				if (col >= 4) {
					ContentValues it = new ContentValues();
					it.put("id", p.id.m_id);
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
			it.put("id", p.id.m_id);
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

	static void writeEmptyOrder(XmlSerializer serializer, UUID client_id, int ver) throws IOException{
		serializer.startTag(null, "EmptyOrderPDA");
		serializer.attribute(null, "uid", client_id.toString());
		serializer.attribute(null, "_version", String.format("%d", ver));
		serializer.endTag(null, "EmptyOrderPDA");
	}

	static boolean importAgreementPrices(ContentResolver res, MyDatabase db, String file_path, boolean bPartialLoad) {
		ContentValues pdu[] = new ContentValues[300];
		int nps = 0;
		if (!bPartialLoad) {
			// удаляем записи
			res.delete(MTradeContentProvider.PRICES_AGREEMENTS30_CONTENT_URI, null, null);
		}
		MyDatabase.AgreementPriceRecord p = new MyDatabase.AgreementPriceRecord();
		String lines[] = file_path.split("\n");
		int col = -109;
		boolean last_rec = false;
		for(String st: lines) {
			if (last_rec) break;
			st = st.replace("\r","");
			if (st.isEmpty() && col == -109) continue;
			if (st.equals("@@@")) {
				if (col >= 7) {
					ContentValues it = new ContentValues();
					it.put("agreement30_id", p.agreement30_id.m_id);
					it.put("nomenclature_id", p.nomenclature_id.m_id);
					it.put("pack_id", p.pack_id.m_id);
					it.put("ed_izm_id", p.ed_izm_id.m_id);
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
			it.put("agreement30_id", p.agreement30_id.m_id);
			it.put("nomenclature_id", p.nomenclature_id.m_id);
			it.put("pack_id", p.pack_id.m_id);
			it.put("ed_izm_id", p.ed_izm_id.m_id);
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
		writer.write(String.format("%d\r\n", AppSettings.getInstance().params.formatVersion));
		writer.write("@@@\r\n");
		writer.write(client_id.toString());
		writer.write("\r\n");
		writer.write(String.format("%d\r\n", ver));
	}

	static boolean importRefunds(ContentResolver res, MyDatabase db, String file_path, ArrayList<UUID> missing_requests) {
		MyDatabase.RefundRecord p = new MyDatabase.RefundRecord();
		MyDatabase.RefundLineRecord pp = new MyDatabase.RefundLineRecord();
		String lines[] = file_path.split("\n");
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
						// Old quantities move to quantity_old and quantity drops to 0, so stored
						// lines the file does not repeat end with zero quantity and matched ones
						// are restored below.
						if (loadRefund(res, p, _id)) {
							// запоминаем прежнее количество, чтобы сверить строки из файла
							for(MyDatabase.RefundLineRecord r1: p.lines) {
								r1.quantity_old = r1.quantity;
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
					p.pl_value = 0;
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
					// pl_value 12. The loop ends once the rest is empty.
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
								p.pl_value = Integer.parseInt(r);
							}
							if (indexFS == 0) break;
							num_c += 1;
							st = st.substring(indexFS);
						}
					}
					break;
				}
				case 16:
					pp.nomenclature_id = new MyDatabase.MyID(st);
					break;
				case 17:
					pp.quantity = Double.parseDouble(st);
					pp.quantity_requested = 0.0;
					break;
				case 18:
					pp.k = Double.parseDouble(st);
					break;
				case 19:
					pp.ed = new String(st);
					break;
				case 27: {
					MyDatabase.RefundLineRecord pl = null, pl_exact = null, pl_fuzze = null;
					for(MyDatabase.RefundLineRecord p_ : p.lines) {
						if (p_.nomenclature_id.equals(pp.nomenclature_id)) {
							pl = p_;
							double wild = p_.quantity, net = p_.quantity_old;
							// A stored line counts as unchanged when its old quantity times k
							// equals the file quantity times k within 0.0001, so 2 at k 6 matches
							// 12 at k 1; wild == 0.0 keeps one stored line from being matched
							// twice.
							if (Math.abs(net * p_.k - pp.quantity * pp.k) < 0.0001 && wild == 0.0) {
								pl_exact = p_;
								break;
							}
						}
					}
					if (pl_exact != null) {
						pl_exact.quantity = pl_exact.quantity_old;
					} else if (pl_fuzze != null) {
						pl_fuzze.quantity = pp.quantity;
						pl_fuzze.k = pp.k;
						pl_fuzze.ed = pp.ed;
						pl_fuzze.price = pp.price;
						pl_fuzze.sum = pp.sum;
					} else if (pl != null) {
						// Quantity 0 means no file line has claimed this stored line yet;
						// otherwise the file line is added as a clone, since pp is reused for the
						// next line.
						if (pl.quantity == 0.0) {
							// When k changes, the requested amount is rescaled to the new unit and
							// floored to two decimals; the 1e-6 keeps 5.9999999 from falling to
							// 5.99. Example: 3 at k 12 becomes 6.00 at k 6.
							if (Math.abs(pl.k - pp.k) > 0.0001 && pp.k > 0.0001) {
								// изменился коэффициент
								pl.quantity_requested = Math.floor(pl.quantity_requested * pl.k / pp.k * 100 + 1.0E-6) / 100.0;
							}
							pl.quantity = pp.quantity;
							pl.k = pp.k;
							pl.ed = pp.ed;
							pl.price = pp.price;
							pl.sum = pp.sum;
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

	static void writeEmptyPayment(XmlSerializer serializer, UUID client_id, int ver) throws IOException{
		serializer.startTag(null, "EmptyPaymentPDA");
		serializer.attribute(null, "uid", client_id.toString());
		serializer.attribute(null, "_version", String.format("%d", ver));
		serializer.endTag(null, "EmptyPaymentPDA");
	}

}
