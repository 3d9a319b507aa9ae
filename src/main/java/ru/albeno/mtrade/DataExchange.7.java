package ru.albeno.mtrade;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class DataExchange
{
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
					Cursor c = cr.query(MTradeContentProvider.REAL_ROUTES_CONTENT_URI, new String[] {"_id"}, "uid=?",
							new String[] {udr.toString()}, "route_date desc");
					if (c.moveToNext())
					{
						lid = c.getLong(0);
						hasRoute = true;
					}
					else
					{
						hasRoute = false;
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
		writer.write(String.format("%d\r\n", pr.state.getId())); // state_id
		writer.write(String.format("%s\r\n", FormatUtils.normalizeString(pr.comment))); // comment
		writer.write(String.format("%s\r\n", FormatUtils.normalizeString(pr.commentClosing))); // comment_closing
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
					// Set before handling the tag, so an exception thrown while handling it leaves
					// a message naming the tag in the returned result.
					result.message = "Error loading " + tag;
					if (currentMode == ParseMode.E_MODE_NODE && tag.equals(EL_MESSAGES))
						currentMode = ParseMode.E_MODE_MESSAGES; // MODE = <MESSAGES>
					else if (currentMode == ParseMode.E_MODE_MESSAGES && tag.equals(EL_MESSAGE))
					{
						currentMode = ParseMode.E_MODE_MESSAGE; // MODE = <MESSAGE>
						// A missing uid, flags, ver or type_idx attribute throws here, which ends
						// the whole parse in the catch below.
						messageRecord.uid = UUID.fromString(parser.getAttributeValue(null, AT_UID));
						messageRecord.flags = Integer.parseInt(parser.getAttributeValue(null, AT_FLAGS));
						messageRecord.senderId = new MyDatabase.MyID(parser.getAttributeValue(null, AT_SENDER));
						messageRecord.receiverId = new MyDatabase.MyID(parser.getAttributeValue(null, AT_RECEIVER));
						messageRecord.fname = parser.getAttributeValue(null, AT_FILENAME);
						messageRecord.datetime = parser.getAttributeValue(null, AT_DATETIME);
						messageRecord.version = Integer.parseInt(parser.getAttributeValue(null, AT_VERSION));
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
								if ((messageRecord.flags & 4) == 0 && (messageRecord.flags & 0x10) == 0
										&& (acknowledged & 4) == 0 && (acknowledged & 0x10) != 0
										&& messageRecord.version == ver)
									messageRecord.flags |= 0x10;
							}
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
						result = parseVisitXml(context, sqliteDb, parser, new ArrayList<UUID>());
					}
					else if (currentMode == ParseMode.E_MODE_NODE && tag.equals("GPS_M"))
					{
						// Fields are set on the current result rather than a new one, so uids
						// keeps whatever it already held.
						int count = importGpsSettings(context, sqliteDb, parser);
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
						if ((messageRecord.flags & 1) != 0)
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
							values.put("acknowledged", messageRecord.flags);
							values.put("ver", messageRecord.version);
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
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		//-----------------------------------------------
		return result;
	}
	//**********************************************************************************************
	static void writePaymentRecordXml(XmlSerializer ser, MyDatabase.CashPaymentRecord pr, boolean noConfirm) throws IOException
	{
		AppSettings.prepare();
		ser.startTag(null, "PaymentRecord");
		ser.attribute(null, "uid", pr.uid.toString());
		ser.attribute(null, "id", pr.id.toString());
		ser.attribute(null, "numdoc", pr.numdoc);
		ser.attribute(null, "_version", String.format("%d", pr.version));
		ser.attribute(null, "datedoc", pr.datedoc);
		ser.attribute(null, "state", String.format("%d", pr.state.getId()));
		ser.attribute(null, "comment", FormatUtils.normalizeString(pr.comment));
		ser.attribute(null, "comment_closing", FormatUtils.normalizeString(pr.commentClosing));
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
}
