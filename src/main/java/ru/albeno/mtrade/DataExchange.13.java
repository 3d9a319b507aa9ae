package ru.albeno.mtrade;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Xml;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DataExchange {
	
	public static class LoadResult
	{
		boolean success;		 
		String message;       
		ParseMode mode;
		ArrayList<UUID> uids;
		int count;
		
		LoadResult(boolean success) {
			this.success=success;
			this.message="";
			this.mode=null;
			this.uids=null;
			this.count=0;
		}

		LoadResult(boolean success, ParseMode mode) {
			this.success=success;
			this.message="";
			this.mode=mode;
			this.uids=null;
			this.count=0;
		}
		
		LoadResult(boolean success, ParseMode mode, String message) {
			this.success=success;
			this.message=message;
			this.mode=mode;
			this.uids=null;
			this.count=0;
		}
		
	}	
	
	/**
	 * Reads PaymentRecord elements under the current root. A payment already in the database is
	 * overwritten and its uid is added to loaded_uids. A payment not in the database is only
	 * listed in db.requiredPayments with its version. Returns at the root's end tag.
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
					uri=MTradeContentProvider.PAYMENTS_URI;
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
					if (s.equals(MyDatabase.paymentStateName(E_PAYMENT_STATE.E_PAYMENT_STATE_LOADED,null)))
						cp.state=E_PAYMENT_STATE.E_PAYMENT_STATE_LOADED;
					else if (s.equals(MyDatabase.paymentStateName(E_PAYMENT_STATE.E_PAYMENT_STATE_ACKNOWLEDGED,null)))
						cp.state=E_PAYMENT_STATE.E_PAYMENT_STATE_ACKNOWLEDGED;
					else if (s.equals(MyDatabase.paymentStateName(E_PAYMENT_STATE.E_PAYMENT_STATE_COMPLETED,null)))
						cp.state=E_PAYMENT_STATE.E_PAYMENT_STATE_COMPLETED;
					else if (s.equals(MyDatabase.paymentStateName(E_PAYMENT_STATE.E_PAYMENT_STATE_QUERY_CANCEL,null)))
						cp.state=E_PAYMENT_STATE.E_PAYMENT_STATE_QUERY_CANCEL;
					// Отмена поступления
					else if (s.equals(MyDatabase.paymentStateName(E_PAYMENT_STATE.E_PAYMENT_STATE_CANCELED,null)))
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
					cp.vicariousPowerText=StringUtils.orDefault(xpp.getAttributeValue(null,"vicarious_power_id"),"");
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
						db.requiredPayments.put(cp.uid, cp.version);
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
		for (Map.Entry<UUID, Integer> entry : db.requiredRefunds.entrySet()) {
			writeEmptyRefundXml(serializer, entry.getKey(), entry.getValue());  			
		}
		

		AppSettings s=AppSettings.getInstance();
		// Выбираем возвраты, которые нужно отправить
		Cursor c=cr.query(MTradeContentProvider.REFUNDS_URI,new String[] {"_id"},  "(versionPDA_ack<>versionPDA or version<>version_ack) and dont_need_send=0 or state="+E_REFUND_STATE.E_REFUND_STATE_QUERY_CANCEL.value(), null, null);
		if (c!=null) {
			int id_col=c.getColumnIndex("_id");
				
			while(c.moveToNext()) {
				MyDatabase.RefundRecord r=new MyDatabase.RefundRecord();
				
				// A row that fails to load is skipped and is not added to saved.
				if (DataExchange.loadRefund(cr, r, c.getLong(id_col))) {
					empty=false;
					
					if (s.formatUtils.detailedRefunds || s.formatUtils.detailedExport) {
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
					int clients_ver=Integer.parseInt(s);
					
					if (is_incremental) {
						if (db.verAgents>=clients_ver && clients_ver>=0) {
							load_ok=false;
							// This break leaves only the switch. column still advances, and the
							// loop stops on the next line.
							break;
						}
						else
							if (clients_ver<0) {
								db.verAgents=-clients_ver;
								cr.delete(MTradeContentProvider.AGENTS_URI, null, null);
								is_incremental=false;
							}
							else {
								db.verAgents=clients_ver;
							}
					}
					else {
						db.verAgents=clients_ver;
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
		values2.put("ver", db.verAgents);
		cr.insert(MTradeContentProvider.SYS_VERSIONS_URI, values2);
		
		return true;
	}	
	
	/**
	 * Loads price types from the current root element. A non-diff load, or a diff with a negative
	 * ver, clears the table first. For example, ver="-7" sets verPriceTypes to 7 and reloads
	 * everything.
	 */
	static LoadResult loadPriceTypes(Context context,MyDatabase db,XmlPullParser xpp,boolean is_diff) throws IOException, XmlPullParserException 
	{
		ContentResolver cr = context.getContentResolver();			
		ArrayList<ParseMode> stack=new ArrayList<ParseMode>();
		ParseMode mode=ParseMode.E_MODE_PRICE_TYPES;
		
		if (is_diff) {
			int ver=Integer.parseInt(xpp.getAttributeValue(null,"ver"));

			if (db.verPriceTypes>=ver && ver>=0)
				return new LoadResult(false); // No newer version
			else
				if (ver<0) {
					db.verPriceTypes=-ver;
					cr.delete(MTradeContentProvider.PRICE_TYPES_URI, null, null);
					is_diff=false;
				}
				else {
					db.verPriceTypes=ver;
				}
		} else {
			cr.delete(MTradeContentProvider.PRICE_TYPES_URI, null, null);

			db.verPriceTypes=Integer.parseInt(xpp.getAttributeValue(null,"ver"));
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
							cr.delete(MTradeContentProvider.PRICE_TYPES_URI, "id=?", new String[] {xpp.getAttributeValue(null,"price_type_id")});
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
						cr.insert(MTradeContentProvider.PRICE_TYPES_URI, values);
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
						values_sys.put("ver", db.verPriceTypes);
						cr.insert(MTradeContentProvider.SYS_VERSIONS_URI, values_sys);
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
	 * Writes one Entry per map item with the value formatted as "%.2f". Returns false for an empty
	 * map.
	 */
	static boolean writeUidValues(OutputStream outputStream,Map<UUID,Double> m) throws IOException 
	{
		XmlSerializer serializer = Xml.newSerializer();
		serializer.setOutput(outputStream, "UTF-8");
		serializer.startDocument(null, Boolean.valueOf(true));
		serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
		
		boolean empty=true;
		
		for (Map.Entry<UUID, Double> entry : m.entrySet()) {
			serializer.startTag(null, "Entry");												
			serializer.attribute(null, "uid",entry.getKey().toString());			
			serializer.attribute(null, "value",  FormatUtils.formatDouble(entry.getValue(), "%.2f"));
			serializer.endTag(null, "Entry");					
			empty=false;
		}
		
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
			cr.delete(MTradeContentProvider.AGREEMENTS_URI, null, null);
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
							cr.bulkInsert(MTradeContentProvider.AGREEMENTS_URI, v);
					    	i=0;
						}

					}
					column=0;
					continue;
				}										
				else if (is_diff && s.length()>4 && s.substring(0, 4).equals("@@@#")) {
					cr.delete(MTradeContentProvider.AGREEMENTS_URI, "id=?", new String[] {s.substring(4)});
					column=0;
					continue;
				}
				
				
				switch(column) {
				case -109:
					// Проверяем версию, если это обновление
					int agreements_ver=Integer.parseInt(s);
					
					if (is_diff) {
						if (db.verAgreements>=agreements_ver && agreements_ver>=0) {
							load_ok=false;
							break;
						}
						else
							if (agreements_ver<0) {
								db.verAgreements=-agreements_ver;
								cr.delete(MTradeContentProvider.AGREEMENTS_URI, null, null);
								is_diff=false;
							}
							else {
								db.verAgreements=agreements_ver;
							}
					}
					else {
						db.verAgreements=agreements_ver;
					}										
				break;

				case -108:
					Integer.parseInt(s);
				break;

				case 0:	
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
			values.put("sale_id", r.saleId.toString());
			values.put("flags", r.flags);
			
			v[i++] = values;
			
			if (i>=300) {
				cr.bulkInsert(MTradeContentProvider.AGREEMENTS_URI, v);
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
	    	
	    	cr.bulkInsert(MTradeContentProvider.AGREEMENTS_URI, v2);
	    }

		
	    ContentValues values = new ContentValues();
		values.put("param", "AGREEMENTS");
		values.put("ver", db.verAgreements);
		cr.insert(MTradeContentProvider.SYS_VERSIONS_URI, values);
		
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

			if (db.verPrices>=ver && ver>=0)
				return new LoadResult(false); // No newer version
			else
				if (ver<0) {
					db.verPrices=-ver;
					cr.delete(MTradeContentProvider.PRICES_URI, null, null);
					is_diff=false;
				}
				else {
					db.verPrices=ver;
				}
		} else {
			cr.delete(MTradeContentProvider.PRICES_URI, null, null);

			db.verPrices=Integer.parseInt(xpp.getAttributeValue(null,"ver"));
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
						cr.delete(MTradeContentProvider.PRICES_URI, "nomenclature_id=? and price_type_id=?",  new String[] {xpp.getAttributeValue(null,"nomenclature_id"), xpp.getAttributeValue(null,"price_type_id")});														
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
						cr.bulkInsert(MTradeContentProvider.PRICES_URI, v);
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
				    	
				    	cr.bulkInsert(MTradeContentProvider.PRICES_URI, v2);
				    }

					ContentValues values_sys = new ContentValues();
					values_sys.clear();
					values_sys.put("param", "PRICES");
					values_sys.put("ver", db.verPrices);
					cr.insert(MTradeContentProvider.SYS_VERSIONS_URI, values_sys);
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
	
}
