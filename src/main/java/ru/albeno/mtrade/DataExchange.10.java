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
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DataExchange {
    /**
     * Result of one parse or load step. The one-argument constructor leaves mode null; the parsers
     * use it with false when the incoming version is not newer than the stored one.
     */
    public static class LoadResult{
        boolean                 success;
        String                  message;
        ParseMode               mode;
        ArrayList<UUID>         uids;
        int                     count;

        LoadResult(boolean _success){
            success = _success;
            message = "";
            mode = null;
            uids = null;
            count = 0;
        }
        LoadResult(boolean _success,ParseMode _mode,String _message){
            success = _success;
            message = _message;
            mode = _mode;
            uids = null;
            count = 0;
        }
        LoadResult(boolean _success,ParseMode _mode){
            success = _success;
            message = "";
            mode = _mode;
            uids = null;
            count = 0;
        }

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
                // On an incremental update only the received version is recorded;
                // distribsContractsVersion, which goes into the versions table at the end, stays
                // as it was.
                DB.receivedDistribsContractsVersion = ver;
            }
        }
        else{
            CR.delete(MTradeContentProvider.DISTRIBS_CONTRACTS_CONTENT_URI, null, null);
            DB.distribsContractsVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
        }
        String system_ver_str = parser.getAttributeValue(null,"system_ver");
        // A missing system_ver becomes "0" so that the parse below succeeds.
        system_ver_str = StringUtils.valueOrDefault(system_ver_str,"0");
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
                q = AppState.getInstance().settings.exchangeFormat;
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
                    out.write(String.format("%s\r\n", FormatUtils.encodeText(C.getString(textIdx))));
                    break;
                }
                default:{
                    out.write(String.format("%s\r\n", FormatUtils.encodeText(C.getString(textIdx))));
                    break;
                }
            }
            out.write(String.format("%s\r\n", FormatUtils.encodeText(C.getString(fnameIdx))));
            out.write(String.format("%s\r\n",C.getString(datetimeIdx)));
            out.write(String.format("%d\r\n",C.getInt(verIdx)));

        }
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
        system_ver_str = StringUtils.valueOrDefault(system_ver_str,"0");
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
                        if( loadDistribs(CR,distribs,C.getLong(0)) ) {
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
                    distribs.versionPda = Integer.parseInt(parser.getAttributeValue(null,"versionPDA"));
                    distribs.versionAck = Integer.parseInt(parser.getAttributeValue(null,"version_ack"));
                    distribs.versionPdaAck = Integer.parseInt(parser.getAttributeValue(null,"versionPDA_ack"));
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
                else if( mode == ParseMode.E_MODE_ORDERS_M_RECORD &&  name.equals("Line") ){
                    mode = ParseMode.E_MODE_ORDERS_M_LINE;
                    distribs_line.contractId = new MyDatabase.MyID(parser.getAttributeValue(null,"distribs_contract_id"));
                    distribs_line.quantity = Double.parseDouble(parser.getAttributeValue(null,"quantity"));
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
        boolean without_file_messages = true;
        while( C.moveToNext() ){
            // A skipped message with a file also clears without_file_messages. The method
            // therefore returns true when any message was written or when any was skipped for
            // having a file.
            if( withoutFileOnly && !C.getString(fnameIdx).trim().isEmpty() ){
                without_file_messages = false;
                continue;
            }

            serializer.startTag(null,"SendMessage");
            serializer.attribute(null,"uid",C.getString(uidIdx));
            serializer.attribute(null,"ack",String.format("%d",C.getInt(acknowledgedIdx)));
            serializer.attribute(null,"sender_id",C.getString(senderIdIdx));
            serializer.attribute(null,"receiver_id",C.getString(receiverIdIdx));
            serializer.attribute(null,"fname",FormatUtils.encodeText(C.getString(fnameIdx)));
            serializer.attribute(null,"datetime",C.getString(datetimeIdx));
            Integer ver = C.getInt(verIdx);
            without_file_messages = false;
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
                    text = FormatUtils.encodeText(C.getString(textIdx));
                    serializer.attribute(null,"text", text);
                    serializer.endTag(null,"Details");
                    break;
                }
                default:{
                    serializer.startTag(null,"Details");
                    text = FormatUtils.encodeText(C.getString(textIdx));
                    serializer.attribute(null,"text",text);
                    serializer.endTag(null,"Details");
                    break;
                }
            }

            serializer.endTag(null,"SendMessage");
        }
        serializer.endTag(null,"SendMessages");
        serializer.endDocument();
        serializer.flush();
        return !without_file_messages;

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
            DB.equipmentFullLoadVersion = Integer.parseInt(parser.getAttributeValue(null, "ver"));
        }
        String system_ver_str = parser.getAttributeValue(null,"system_ver");
        system_ver_str = StringUtils.valueOrDefault(system_ver_str,"0");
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
                    values.put("flags",Integer.parseInt(StringUtils.valueOrDefault(parser.getAttributeValue(null,"flags"),"0")));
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

}
