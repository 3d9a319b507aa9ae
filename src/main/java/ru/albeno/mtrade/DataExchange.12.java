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
import java.util.Map;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class DataExchange {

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
                // The old quantity is kept in quantityBefore and quantity is reset to 0. Zero
                // marks a line not yet matched by an incoming Line. Lines the XML never matches
                // are saved with quantity 0.
                for (MyDatabase.OrderLine l : record.lines)
                {
                  l.quantityBefore = l.quantity;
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
          if (attr.equals(MyDatabase.getOrderStateDescr(E_ORDER_STATE.E_ORDER_STATE_LOADED,null))) {
            record.state = E_ORDER_STATE.E_ORDER_STATE_LOADED;
          } else if (attr.equals(MyDatabase.getOrderStateDescr(E_ORDER_STATE.E_ORDER_STATE_ACKNOWLEDGED,null))) {
            record.state = E_ORDER_STATE.E_ORDER_STATE_ACKNOWLEDGED;
          } else if (attr.equals(MyDatabase.getOrderStateDescr(E_ORDER_STATE.E_ORDER_STATE_COMPLETED,null))) {
            record.state = E_ORDER_STATE.E_ORDER_STATE_COMPLETED;
          } else if (attr.equals(MyDatabase.getOrderStateDescr(E_ORDER_STATE.E_ORDER_STATE_QUERY_CANCEL,null))) {
            record.state = E_ORDER_STATE.E_ORDER_STATE_QUERY_CANCEL;
          } else if (attr.equals(MyDatabase.getOrderStateDescr(E_ORDER_STATE.E_ORDER_STATE_CANCELED,null))) {
            record.state = E_ORDER_STATE.E_ORDER_STATE_CANCELED;
          } else if (attr.equals(MyDatabase.getOrderStateDescr(E_ORDER_STATE.E_ORDER_STATE_WAITING_AGREEMENT,null))) {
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
          line.note = "";
          {
            Cursor c2 = cr.query(MTradeContentProvider.NOMENCLATURE_CONTENT_URI, new String[]{"descr", "weight_k_1", "flags"},
                    "id=?",
                    new String[]{line.nomenclatureId.toString()}, null);
            if (c2.moveToFirst()) {
              line.descr = c2.getString(0);
              line.weight = c2.getDouble(1);
              line.flags = c2.getInt(2);
            } else {
              line.descr = "";
              line.weight = 1;
              line.flags = 0;
            }
            c2.close();
          }
          line.quantity = Double.parseDouble(xml.getAttributeValue(null, "quantity"));
          line.prevSum = 0;
          // The attribute k is the unit factor. Quantities are compared in base units, as
          // quantity*factor, so a change of unit alone still matches.
          line.factor = Double.parseDouble(xml.getAttributeValue(null, "k"));
          line.edDescr = xml.getAttributeValue(null, "ed_descr");
          line.sum = Double.parseDouble(xml.getAttributeValue(null, "sum"));
          line.price = Double.parseDouble(xml.getAttributeValue(null, "price"));
          line.discount = Double.parseDouble(StringUtils.orDefault(xml.getAttributeValue(null, "discount"), "0.0"));
          //строку добавить как новую или обновить существующую
          for (MyDatabase.OrderLine l1 : record.lines) {
            if( !l1.nomenclatureId.equals(line.nomenclatureId) ) continue;
            if( rl_not_changed!=null ) continue; //уже найдена на предыдущем шаге цикла строка с тем же количеством
            found = Math.abs(l1.quantityBefore*l1.factor - line.quantity*line.factor)<0.0001 && l1.quantity==0;
            if( !found ) {
              rl_changed = l1;
              continue;
            }
            rl_not_changed = l1;
            if( l1.sum==line.sum ) {
              rl1 = l1;
              break;
            }
          }
          if(rl1!=null) { //по сумме
            // The quantity and sum match, so the stored line keeps its old price, unit and
            // description.
            rl1.quantity = rl1.quantityBefore;
          }
        else if(rl_not_changed!=null) { //найден неизменненный
              rl_not_changed.quantity = line.quantity;
              rl_not_changed.price = line.price;
              rl_not_changed.sum = line.sum;
              rl_not_changed.discount = line.discount;
              rl_not_changed.factor = line.factor;
              rl_not_changed.edDescr = line.edDescr;
              rl_not_changed.descr = line.descr;
              rl_not_changed.weight = line.weight;
        }
        else if( rl_changed!=null ) { //свободный
              // A non-matching line is reused only while it is still unmatched (quantity 0).
              // Otherwise the incoming line is appended as new.
              if(rl_changed.quantity==0) {
                if( Math.abs(rl_changed.factor-line.factor)>0.0001 && line.factor>0.0001 ) { //была единица "уп", стала "шт"
                  // prevSum is rescaled to the new unit and floored to cents. For example, prevSum
                  // 10.00 with old factor 6 and new factor 1 gives 60.00. The 0.000001 offset
                  // stops a value like 59.9999999 from flooring to 59.99.
                  rl_changed.prevSum = Math.floor(rl_changed.prevSum*rl_changed.factor/line.factor*100+0.000001)/100;
                }
          rl_changed.quantity = line.quantity;
          rl_changed.price = line.price;
          rl_changed.sum = line.sum;
          rl_changed.discount = line.discount;
          rl_changed.factor = line.factor;
          rl_changed.edDescr = line.edDescr;
          rl_changed.descr = line.descr;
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
    for( Map.Entry<UUID,Integer> pair : db.emptyPaymentVersions.entrySet() ) {
      writeEmptyPayment(serializer, pair.getKey(), pair.getValue());
    }
    boolean nothing = true;

    AppState.getInstance();

    MyDatabase.CashPaymentRecord record;
    {
      Cursor c = cr.query(MTradeContentProvider.CASH_PAYMENTS_CONTENT_URI, new String[]{"_id"},
              "(versionPDA_ack<>versionPDA or version<>version_ack) or state=" +
                      E_PAYMENT_STATE.E_PAYMENT_STATE_QUERY_CANCEL.code(), null, null);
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
      res += Math.floor(l.factor*l.quantity*l.weight*1000+0.000001);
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

    for( Map.Entry<UUID,Integer> pair : db.emptyRefundVersions.entrySet() ) {
      f.write( "##EMPTYREFUNDPDA##\r\n" );
      writePricesHeader(f, pair.getKey(), pair.getValue());
    }
    boolean nothing = true;

    AppState as = AppState.getInstance();

    MyDatabase.RefundRecord record;
    {
      // "and" binds tighter than "or", so refunds in query-cancel state are sent even when
      // dont_need_send is set.
      Cursor c = cr.query(MTradeContentProvider.REFUNDS_CONTENT_URI, new String[]{"_id"},
              "(versionPDA_ack<>versionPDA or version<>version_ack) and dont_need_send=0 or state=" +
                      E_REFUND_STATE.E_REFUND_STATE_QUERY_CANCEL.code(), null, null);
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
            f.write( String.format("%d\r\n", as.configFlags.exchangeFormat) );
            // The extended refund layout is used if either config flag is set.
            if( as.configFlags.extendedRefunds || as.configFlags.extendedRefundsForced ) writeRefund(f, record, true, true);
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
      res += Math.floor(l.factor*l.quantity*l.weight*1000+0.000001);
    }
    return res/1000;
  }


  /**
   * Result of one load step. The constructors set only success, mode and message; uids is always
   * null and count is always 0 here.
   */
  public static class LoadResult {

    boolean success;
    String message;
    ParseMode mode;
    ArrayList<UUID> uids;
    int count;

    LoadResult(boolean success) {
      this.success=success;
      message="";
      mode=null;
      uids=null;
      count=0;
    }
  
    LoadResult(boolean success, ParseMode mode) {
      this.success=success;
      message="";
      this.mode=mode;
      uids=null;
      count=0;
    }

    LoadResult(boolean success, ParseMode mode, String message) {
      this.success=success;
      this.message= message;
      this.mode=mode;
      uids=null;
      count=0;
    }
  }
}
