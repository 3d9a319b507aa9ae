package ru.albeno.mtrade;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Xml;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DataExchange {
	
	/**
	 * Result of an import. success=false with a null mode is returned when the incoming version is
	 * not newer than the stored one.
	 */
	public static class LoadResult {
		boolean success;
		String message;
		ParseMode mode;
		ArrayList<UUID> uids;
		int count;
		
		LoadResult(boolean _success) {
			success = _success;
			message = "";
			mode = null;
			uids = null;
			count = 0;
		}

		LoadResult(boolean _success, ParseMode _mode) {
			success = _success;
			message = "";
			mode = _mode;
			uids = null;
			count = 0;
		}

		LoadResult(boolean _success, ParseMode _mode, String _message) {
			success = _success;
			message = _message;
			mode = _mode;
			uids = null;
			count = 0;
		}
	}
	
	public static class Balance {
		public String descr;
		public double saldo;
		public double saldoPast;
		
		public Balance(String _descr, double _saldo, double _saldoPast) {
			descr = _descr;
			saldo = _saldo;
			saldoPast = _saldoPast;
		}
		
		/**
		 * Maps saldo id to balance for the given ids, with rows read in descr order. An empty list
		 * returns an empty map without querying.
		 */
		public static HashMap<String, Balance> loadBalances(ContentResolver cr, List<String> ids) {
		    HashMap<String, Balance> b = new HashMap<String, Balance>();
		    
		    if (ids.size() > 0) {
				String [] values = new String [ids.size()];
				// buildPlaceholders fills values from index 0, one per id, so the array size must
				// equal ids.size().
				String where = "id in " + buildPlaceholders(ids, values, 0);
			    
			    Cursor csr = cr.query(MTradeContentProvider.SALDO_CONTENT_URI, new String [] {"id", "descr", "saldo", "saldo_past"}, where, values, "descr");			
			    while (csr.moveToNext()) {
			    	b.put(csr.getString(0), new DataExchange.Balance(csr.getString(1), csr.getDouble(2), csr.getDouble(3)));
			    }
			    
			    csr.close();
		    }
		    
		    return b;
		}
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
							if (appState.settings.extendedFormat == true || appState.settings.restsByDistrPoint == true || appState.settings.restsWithoutAgreement == true || appState.settings.restsIgnoreAgreement == true) {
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
					    if (appState.settings.extendedFormat == true || appState.settings.restsByDistrPoint == true || appState.settings.restsWithoutAgreement == true || appState.settings.restsIgnoreAgreement == true) {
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

		for (Map.Entry<UUID, Integer> error_entry : db.emptyOrders.entrySet()) {
			writer.write("##EMPTYORDERPDA##\r\n");
			
			writePricesHeader(writer, error_entry.getKey(), error_entry.getValue());
		}
		
 appState = AppState.getInstance();
		// AND binds tighter than OR. Orders in the query-cancel state are therefore sent even when
		// they are acknowledged or marked dont_need_send.
		Cursor orders = cr.query(MTradeContentProvider.ORDERS_CONTENT_URI, new String [] { "_id" }, "(versionPDA_ack<>versionPDA or version<>version_ack) and dont_need_send=0 or state="+E_ORDER_STATE.E_ORDER_STATE_QUERY_CANCEL.value(), null, null);
		if (orders!= null) {
			_id = orders.getColumnIndex ("_id");
			while (orders.moveToNext ()) {
				orderRecord = new MyDatabase.OrderRecord();
				
				// Orders that fail to load are skipped silently and are not added to orderUids.
				if (loadOrderRecord(cr, orderRecord, orders.getLong(_id))) {
					if (found_orders) {
						found_orders = false;
					}
					
					writer.write("##ORDERPDA##\r\n");
					// Each order block is the marker, then a literal 0, then the format version,
					// each ending in CRLF.
					writer.write(String.format("%d\r\n", 0));

					writer.write(String.format("%d\r\n", appState.settings.formatVersion));
					
					if (appState.settings.extendedFormat == true || appState.settings.fullOrderFormat) {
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
	     	    		cr.delete(MTradeContentProvider.GPS_COORD_CONTENT_URI, "version=?", new String [] {xpp.getAttributeValue(null, "version")});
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
		
	    for (Map.Entry<UUID, Integer> error_entry : db.emptyOrders.entrySet()) {
			writeEmptyOrder(serializer, error_entry.getKey(), error_entry.getValue());
		}
	    
 appState = AppState.getInstance();
		Cursor orders = cr.query(MTradeContentProvider.ORDERS_CONTENT_URI, new String [] { "_id" }, "(versionPDA_ack<>versionPDA or version<>version_ack) and dont_need_send=0 or state="+E_ORDER_STATE.E_ORDER_STATE_QUERY_CANCEL.value(), null, null);
		if (orders!= null) {
			_id = orders.getColumnIndex ("_id");
			while (orders.moveToNext()) {				
				orderRecord = new MyDatabase.OrderRecord();
				if (loadOrderRecord(cr, orderRecord, orders.getLong(_id))) {
					if (found_orders) {
						found_orders = false;
					}
					
					if (appState.settings.extendedFormat == true || appState.settings.fullOrderFormat) {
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

		// Each entry of emptyPayments is written as its marker followed by
		// writeAgreementPricesHeader output.
		for (Map.Entry<UUID, Integer> error_entry : db.emptyPayments.entrySet()) {
			writer.write("##EMPTYPAYMENTPDA##\r\n");
			
			writeAgreementPricesHeader(writer, error_entry.getKey(), error_entry.getValue());
		}
		
		Cursor payments = cr.query(MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI, new String [] { "_id" }, "(versionPDA_ack<>versionPDA or version<>version_ack) or state="+E_PAYMENT_STATE.E_PAYMENT_STATE_QUERY_CANCEL.value(), null, null);
		if (payments!= null) {
			int _id = payments.getColumnIndex ("_id");
			while (payments.moveToNext ()) {
				payRecord = new MyDatabase.CashPaymentRecord();
				
				if (loadPaymentRecord(cr, payRecord, payments.getLong(_id))) {
					if (found_payments) {
						found_payments = false;
					}
					
					writer.write("##PAYMENTPDA##\r\n");
					writer.write(String.format("%d\r\n", 0));
					
					writer.write(String.format("%d\r\n", AppState.getInstance().settings.formatVersion));
					
					writePaymentRecordText(writer, payRecord, true);
					paymentUids.add(payRecord.uid);
				}
			}
			
			payments.close();
		}
		
		return !found_payments;
	}
}
