package ru.albeno.mtrade;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Result of one section load. The constructors shown always leave uids null and count 0.
 */
public class DataExchange {
	static public class LoadResult {
		LoadResult(boolean mode_success) {
			success = mode_success;
			message = "";
			mode = null;
			uids = null; 
			count = 0;
		}
		LoadResult(boolean success_mode, ParseMode mode_mode) {
			success = success_mode;
			message = "";
			mode = mode_mode;
			uids = null; 
			count = 0;			
		}		
		LoadResult(boolean success_mode, ParseMode mode_mode, String mode_message) {
			success = success_mode;
			message = mode_message;
			mode = mode_mode;
			uids = null; 
			count = 0;			
		}
		boolean success;
		String message;
		ParseMode mode;
		ArrayList<UUID> uids;
		int count;
	}
	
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
		
		Integer.parseInt(StringUtils.defaultIfNull(xpp.getAttributeValue(null, "system_ver"), "0"));
		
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
						
						cr.insert(MTradeContentProvider.VERSIONS_URI, cv);
						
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
		cv.put("state", p.state.getValue());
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
			Cursor c = cr.query(MTradeContentProvider.REFUNDS_URI, new String[] { "_id" }, "uid=?", new String[] { p.uid.toString() }, "datedoc desc" );
			if(c != null) {
				if(c.moveToNext()) {
					refund_id = c.getLong(c.getColumnIndex("_id"));
				}				
				c.close();
			}					
		}
				
		
		Uri uri = MTradeContentProvider.REFUNDS_URI;
				
		int updateResult = cr.update(uri, cv, "_id=?", new String[] { Long.toString(refund_id) });
		
		// Nothing matched the _id, so this is a new row. Refunds in the backup-not-saved state go
		// to the backup table; all others go to the main table.
		if(updateResult<=0) {	// Nothing updated (not found)
			if(p.state == E_REFUND_STATE.E_REFUND_STATE_BACKUP_NOT_SAVED) {
				uri = MTradeContentProvider.REFUNDS_BACKUP_URI;
				uri = cr.insert(uri, cv);
				refund_id = ContentUris.parseId(uri);
			} else {
				uri = MTradeContentProvider.REFUNDS_URI;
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
				cr.delete(MTradeContentProvider.AGREEMENTS_URI, null, null);				
				delta = false;
			} else {
				// выбираем только дельта изменения				
				db.agreementsVersion = newver; 
			}
		} else {			
			cr.delete(MTradeContentProvider.AGREEMENTS_URI, null, null);

			int newver = Integer.parseInt(xpp.getAttributeValue(null, "ver"));
			db.agreementsVersion = newver; // сохраним версию
		}

		Integer.parseInt(StringUtils.defaultIfNull(xpp.getAttributeValue(null, "system_ver"), "0"));

		{
			while(true) {

				eventType = xpp.next();

				if (eventType == XmlPullParser.START_TAG) {

					modes.add(mode);					

					String n = xpp.getName();		

					if(mode == ParseMode.E_MODE_AGREEMENTS && n.equals("AgreementToDelete")) {
						mode = ParseMode.E_MODE_AGREEMENT_TO_DELETE;						
						if(delta) {// удаляем элемент по UID -- в полной выгрузке удалять не требуется. Считаем, что в базе данных пусто.
							cr.delete(MTradeContentProvider.AGREEMENTS_URI, "id=?", new String[] { xpp.getAttributeValue(null, "agreement_id") });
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
						cv.put("kredit_days", Integer.parseInt(StringUtils.defaultIfNull(xpp.getAttributeValue(null, "kredit_days"), "0")));
						cv.put("kredit_sum", Double.parseDouble(StringUtils.defaultIfNull(xpp.getAttributeValue(null, "kredit_sum"), "0.0")));
						cv.put("organization_id", xpp.getAttributeValue(null, "organization_id"));
						cv.put("default_manager_id", xpp.getAttributeValue(null, "main_manager_id"));
						// A missing sale_id falls back to the same fixed id used by the
						// placeholder agent row.
						cv.put("sale_id", StringUtils.defaultIfNull(xpp.getAttributeValue(null, "sale_id"), "     0   ")); 						
						cv.put("flags", Integer.parseInt(StringUtils.defaultIfNull(xpp.getAttributeValue(null, "flags"), "0"))); 						

						// Once the array is full it is written whole and the counter reset. Later
						// entries then overwrite the slots from the start.
						cvs[batchCount++] = cv;

						if(batchCount >= batchSize) {
							cr.bulkInsert(MTradeContentProvider.AGREEMENTS_URI, cvs);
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
							cr.bulkInsert(MTradeContentProvider.AGREEMENTS_URI, toWrite);
						}
						// save version	

						cv = new ContentValues();
						cv.clear();
						cv.put("param", "AGREEMENTS");
						cv.put("ver", db.agreementsVersion);

						cr.insert(MTradeContentProvider.VERSIONS_URI, cv);																			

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
		AppState C = AppState.getInstance();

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
		bw.write(String.format("%d\r\n", p.state.getValue()));	

		// The status field depends on configuration. bwMode sends only the bw code. With neither
		// flags mode it sends closed_not_full alone. Otherwise both are packed as closed_not_full
		// + code*2, e.g. 1 and code 2 give 5.
		if(C.config.bwMode) 
				bw.write(String.format("%d\r\n", p.bw.getCode()));
		else if(!C.config.bwFlagsMode &&!C.config.bwFlagsAltMode) 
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
				cr.delete(MTradeContentProvider.CLIENTS_URI, null, null);				
				delta = false;
			} else {
				// выбираем только дельта изменения				
				db.clientsVersion = newver; 
			}
		} else {			
			cr.delete(MTradeContentProvider.CLIENTS_URI, null, null);
			
			int newver = Integer.parseInt(xpp.getAttributeValue(null, "ver"));
			db.clientsVersion = newver; // сохраним версию
		}

		Integer.parseInt(StringUtils.defaultIfNull(xpp.getAttributeValue(null, "system_ver"), "0"));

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

							cr.delete(MTradeContentProvider.CLIENTS_URI, "id=?", new String[] { delete_id });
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
						
						cv.put("blocked", Integer.parseInt(StringUtils.defaultIfNull(xpp.getAttributeValue(null, "blocked"), "0")));
						
						cv.put("flags", Integer.parseInt(StringUtils.defaultIfNull(xpp.getAttributeValue(null, "flags"), "0")));
						
						cv.put("email_for_cheques", xpp.getAttributeValue(null, "email_for_cheques"));

						batchCount++;

						cvs[batchCount - 1] = cv;

						// The full array is written and the slots are reused. The final partial
						// batch is flushed at the root end tag.
						if(batchCount >= batchSize) {
							cr.bulkInsert(MTradeContentProvider.CLIENTS_URI, cvs);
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
							cr.bulkInsert(MTradeContentProvider.CLIENTS_URI, toWrite);
						}
						
						// save version						

						cv = new ContentValues();
						cv.clear();
						cv.put("param", "CLIENTS");
						cv.put("ver", db.clientsVersion);
						cr.insert(MTradeContentProvider.VERSIONS_URI, cv);						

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
		AppState C = AppState.getInstance();

		xs2.startTag(null, "RefundPDA");
		xs2.attribute(null, "uid", p.uid.toString());
		xs2.attribute(null, "_version", String.format("%d", p.version));
		xs2.attribute(null, "versionPDA", String.format("%d", p.versionPDA));
		xs2.attribute(null, "id", p.id.toString());

		xs2.attribute(null, "numdoc", p.numdoc);
		xs2.attribute(null, "datedoc", p.datedoc);
		xs2.attribute(null, "client_id", p.client_id.toString());		
		xs2.attribute(null, "comment", FormatUtils.escapeText(p.comment));
		xs2.attribute(null, "state", String.format("%d", p.state.getValue()));
		// Only one of "bw" or "flags" is emitted, depending on configuration. The packed flags
		// value is closed_not_full + bw code*2.
		if(C.config.bwMode) 
			xs2.attribute(null, "bw", String.format("%d", p.bw.getCode()));
		else if(!C.config.bwFlagsMode && !C.config.bwFlagsAltMode) 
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
}
