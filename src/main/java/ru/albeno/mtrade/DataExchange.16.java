package ru.albeno.mtrade;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.util.Xml;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DataExchange {

	/**
	 * Outcome of one load. success false with the default message means the package's version was
	 * not newer than the stored one, and nothing was changed. mode tells which data set was
	 * loaded. Every constructor leaves uids null and count 0.
	 */
	public static class LoadResult {
		boolean success;
		String message;
		ParseMode mode;
		ArrayList<UUID> uids;
		
		int count;
		
		LoadResult(
				boolean aSuccess			
			){
			success = aSuccess;
			message = new String("");
			this.mode = null;
			this.uids = null;
			this.count = 0;
		}
		
		LoadResult(
				boolean aSuccess,
				ParseMode m	
			){
			success = aSuccess;
			message = new String("");
			this.mode = m;
			this.uids = null;
			this.count = 0;
		}
		
		LoadResult(
			boolean aSuccess,
			ParseMode m,
			String s
		){
			success = aSuccess;
			message = s;
			this.mode = m;
			this.uids = null;
			this.count = 0;
		}				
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
        
		Integer.parseInt(StringUtils.valueOrDefault(xpp.getAttributeValue(null, "system_ver"), "0"));
        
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
	                				StringUtils.valueOrDefault(xpp.getAttributeValue(null, "quantity"),"0.0")
	                		)
	                );
	                aValues.put("quantity_reserve",
	                		Double.parseDouble(
	                				StringUtils.valueOrDefault(xpp.getAttributeValue(null, "quantity_reserve"),"0.0")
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
		AppSettings ma = AppSettings.getInstance();

        XmlSerializer xmlSerializer = Xml.newSerializer();        
        xmlSerializer.setOutput(out, "UTF-8");
        xmlSerializer.startDocument(null, Boolean.valueOf(true));
        xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
      
        // header
        xmlSerializer.startTag(null, "Versions");

        
        xmlSerializer.attribute(null, "mtrade_version", String.format("%d", ma.options.mtradeVersion));	        		
        xmlSerializer.attribute(null, "nomenclature_version", String.format("%d", ma.options.normalizeVersion(md.nomenclatureVersion)));
        xmlSerializer.attribute(null, "clients_version", String.format("%d", ma.options.normalizeVersion(md.clientsVersion)));
        xmlSerializer.attribute(null, "rests_version", String.format("%d", ma.options.normalizeVersion(md.restsVersion)));
        xmlSerializer.attribute(null, "saldo_version", String.format("%d", ma.options.normalizeVersion(md.saldoVersion)));
        xmlSerializer.attribute(null, "curators_version", String.format("%d", ma.options.normalizeVersion(md.curatorsVersion)));
        // Exactly one price version attribute is written. Simple discounts when client prices and
        // any discount mode are on, client prices when only client prices are on, curator prices
        // otherwise.
        if(ma.options.clientPricesMode){
	        if(ma.options.discountsMode || ma.options.simpleDiscountsMode || ma.options.discountsExtendedMode){
	        	 xmlSerializer.attribute(null, "simple_discounts_version", String.format("%d", ma.options.normalizeVersion(md.simpleDiscountsVersion)));
	        }else{
	            xmlSerializer.attribute(null, "clients_price_version", String.format("%d", ma.options.normalizeVersion(md.clientsPriceVersion)));
	        }
        }else{
            xmlSerializer.attribute(null, "curators_price_version", String.format("%d", ma.options.normalizeVersion(md.curatorsPriceVersion)));	        		
        }
        
        xmlSerializer.attribute(null, "agents_version", String.format("%d", ma.options.normalizeVersion(md.agentsVersion)));
        xmlSerializer.attribute(null, "pricetypes_version", String.format("%d", ma.options.normalizeVersion(md.priceTypesVersion)));
        xmlSerializer.attribute(null, "prices_version", String.format("%d", ma.options.normalizeVersion(md.pricesVersion)));
        xmlSerializer.attribute(null, "distr_points_version", String.format("%d", ma.options.normalizeVersion(md.distrPointsVersion)));
        xmlSerializer.attribute(null, "agreements_version", String.format("%d", ma.options.normalizeVersion(md.agreementsVersion)));
        xmlSerializer.attribute(null, "stocks_version", String.format("%d", ma.options.normalizeVersion(md.stocksVersion)));
        xmlSerializer.attribute(null, "organizations_version", String.format("%d", ma.options.normalizeVersion(md.organizationsVersion)));
        xmlSerializer.attribute(null, "sales_loaded_version", String.format("%d", ma.options.normalizeVersion(md.salesLoadedVersion)));
        xmlSerializer.attribute(null, "saldo_extended_version", String.format("%d", ma.options.normalizeVersion(md.saldoExtendedVersion)));
      
        // These attributes are written only in extended, full exchange or discount modes.
        // sent_count is written as is, without normalizeVersion.
        if(ma.options.extendedMode || 
           ma.options.fullExchangeMode ||
           ma.options.discountsMode ||
           ma.options.discountsExtendedMode){
        	
            xmlSerializer.attribute(null, "vicarious_power_version", String.format("%d", ma.options.normalizeVersion(md.vicariousPowerVersion)));	        		        	
            xmlSerializer.attribute(null, "sent_count", String.format("%d", md.sentCount));
            xmlSerializer.attribute(null, "distribs_contracts_version", String.format("%d", ma.options.normalizeVersion(md.distribsContractsVersion)));	 
            xmlSerializer.attribute(null, "equipment_version", String.format("%d", ma.options.normalizeVersion(md.equipmentVersion)));	 
            xmlSerializer.attribute(null, "equipment_rests_version", String.format("%d", ma.options.normalizeVersion(md.equipmentRestsVersion)));	 
            xmlSerializer.attribute(null, "agreements30_version", String.format("%d", ma.options.normalizeVersion(md.agreements30Version)));	        		        	
            xmlSerializer.attribute(null, "prices_agreements30_version", String.format("%d", ma.options.normalizeVersion(md.pricesAgreements30Version)));	        		        	
            xmlSerializer.attribute(null, "routes_version", String.format("%d", ma.options.normalizeVersion(md.routesVersion)));
            xmlSerializer.attribute(null, "routes_dates_version", String.format("%d", ma.options.normalizeVersion(md.routesDatesVersion)));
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

		Integer.parseInt(StringUtils.valueOrDefault(xpp.getAttributeValue(null, "system_ver"), "0"));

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
	 * recID 0 means there is no order line row, so nothing is updated. The update is also skipped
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
       				MTradeContentProvider.ORDERS_LINES_CONTENT_URI,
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
	
	
}
