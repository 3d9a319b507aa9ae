/*
 * Backs an expandable list in which each group is a line of the current order held by the AppState
 * singleton and each child is a past sale of that line's nomenclature to the order's client.
 * getChildrenCount loads those sales through the content provider and stores them in
 * childrenCache, keyed by nomenclature id. getChildView reads rows only from that cache, so a
 * line's children are drawn only after their count has been asked for. The cache is shared by all
 * groups and is emptied when the order's client differs from cacheClientId.
 */
package ru.albeno.mtrade;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Адаптер списка строк заказа
 */
public class OrderLinesAdapter extends BaseExpandableListAdapter {

	private Context context;

    private AppState session;

    /**
     * Color for the name, sum and normal quantity text of group rows.
     */
    private int textColor;

	/**
	 * Sales-history rows per nomenclature id for the client in cacheClientId; only
	 * getChildrenCount fills it.
	 */
	Map<String, List<MyDatabase.DocumentEntry>> childrenCache;
	// the client whose sales history the cache holds
	String cacheClientId;

    @Override
    public int getGroupCount() {
        // The count is read from the live order each time, so adding or removing lines changes it
        // without any copy held by the adapter.
        return AppState.getInstance().orderState.order.lines.size();
    }

    @Override
    public int getChildrenCount(int i) {

        // Both ids are turned into strings because they serve as cache keys and as query
        // arguments.
        String mClientId = session.orderState.order.client_id.toString();
        String mSkuId = session.orderState.order.lines.get(i).nomenclatureId.toString();

        // sales history is loaded once per nomenclature and cached, until the order's client changes
        if(!mClientId.equals(cacheClientId)) {
            childrenCache.clear();
            cacheClientId = mClientId;
        }
        if(childrenCache.containsKey(mSkuId))
            return childrenCache.get(mSkuId).size();

        List<MyDatabase.DocumentEntry> l = new ArrayList();

        ContentResolver contentResolver = context.getContentResolver();
        // A null projection requests every column; the eight used below are looked up by name.
        String[] projection = null;
        String selection = "nomenclature_id=? and client_id=?";
        String[] selectionArgs = new String[] {mSkuId,mClientId};
        // Rows come sorted by datedoc descending, and child positions follow that order.
        String sortOrder = "datedoc DESC";

        Cursor cursor = contentResolver.query(MTradeContentProvider.SALES_HISTORY_CONTENT_URI, projection, selection, selectionArgs, sortOrder);

        int columnID1 = cursor.getColumnIndex("datedoc");
        int columnID2 = cursor.getColumnIndex("numdoc");
        int columnID3 = cursor.getColumnIndex("refdoc");
        int columnID4 = cursor.getColumnIndex("curator_id");
        int columnID5 = cursor.getColumnIndex("distr_point_id");
        int columnID6 = cursor.getColumnIndex("nomenclature_id");
        int columnID7 = cursor.getColumnIndex("quantity");
        int columnID8 = cursor.getColumnIndex("price");

        while (cursor.moveToNext()) {
            MyDatabase.DocumentEntry o = new MyDatabase.DocumentEntry();
            o.datedoc = cursor.getString(columnID1);
            o.numdoc = cursor.getString(columnID2);
            o.refdoc = new MyDatabase.MyID(cursor.getString(columnID3));
            o.curatorId = new MyDatabase.MyID(cursor.getString(columnID4));
            o.distrPointId = new MyDatabase.MyID(cursor.getString(columnID5));
            o.nomenclatureId = new MyDatabase.MyID(cursor.getString(columnID6));
            o.quantity = cursor.getDouble(columnID7);
            o.price = cursor.getDouble(columnID8);
            l.add(o);
        }

        // Every value has been copied into entries by this point, so the cursor is no longer
        // needed.
        cursor.close();

        // Empty results are cached too, so the provider is queried at most once per nomenclature
        // id while the client stays. Lines with the same nomenclature share one list.
        childrenCache.put(mSkuId, l);

        return l.size();
    }

	@Override
	public Object getGroup(int i) {
		return AppState.getInstance().orderState.order.lines.get(i);
	}

    @Override
    public Object getChild(int i, int i2) {
        return null;
    }

    @Override
    public long getGroupId(int i) {
        // Ids are the positions themselves: group i has id i and child i2 has id i2.
        return i;
    }

    @Override
    public long getChildId(int i, int i2) {
        return i2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean arg1, View arg2, ViewGroup arg3) {
        // arg2 is a recycled row. A layout is inflated only when none is passed in, and every
        // field below is set on each call so values from another line don't linger.
        if (arg2 == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arg2 = infalInflater.inflate(R.layout.order_line_item, null);
        }

        MyDatabase.OrderLine l = (MyDatabase.OrderLine) getGroup(groupPosition);

        TextView tvDiscount = ((TextView) arg2.findViewById(R.id.textViewOrderLineDiscount));

        // A discount of 5 shows as 5.000%, while 0 hides the field with GONE so it takes no space.
        if(l.discount != 0) {
            tvDiscount.setText(FormatUtils.formatDouble(l.discount, "%.3f") + "%");
            tvDiscount.setVisibility(View.VISIBLE);
        } else {
            tvDiscount.setVisibility(View.GONE);
        }

        TextView tvNomenclatureName = ((TextView) arg2.findViewById(R.id.textViewOrderLineNomenclature));
        tvNomenclatureName.setText(l.nomenclDescr);
        tvNomenclatureName.setTextColor(textColor);

		TextView tvLineSum = ((TextView) arg2.findViewById(R.id.textViewOrderLineSum));
		// The three-decimal total is placed into the sum pattern from session.config.
		tvLineSum.setText(String.format(session.config.getSumFormat(context), FormatUtils.formatDouble(l.total, "%.3f")));
		tvLineSum.setTextColor(textColor);

        TextView tvDate = ((TextView) arg2.findViewById(R.id.textViewOrderDate));
        // The doubles are compared exactly. Any difference, e.g. 8 against 10 requested, shows
        // both numbers with the unit in black on red. Equal values show just the quantity, and the
        // colors are reset for a reused row.
        if(l.quantity != l.quantityRequested) {
            tvDate.setText(FormatUtils.formatDouble(l.quantity, "%.3f") + " " + l.ed + " из " + FormatUtils.formatDouble(l.quantityRequested, "%.3f"));
            tvDate.setTextColor(Color.BLACK);
            tvDate.setBackgroundColor(Color.RED);
        } else {
            tvDate.setText(FormatUtils.formatDouble(l.quantity, "%.3f") + " " + l.ed);
            tvDate.setTextColor(textColor);
            tvDate.setBackgroundColor(Color.TRANSPARENT);
        }
		
		return arg2;
	}

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean arg2, View arg3, ViewGroup arg4) {
        if (arg3 == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            arg3 = infalInflater.inflate(R.layout.order_sales_line_item, null);
        }

        TextView tvDocID = ((TextView) arg3.findViewById(R.id.textViewOrderSalesLineNomenclature));
        TextView tvQuantity = ((TextView) arg3.findViewById(R.id.textViewOrderSalesLineQuantity));
        TextView tvSum = ((TextView) arg3.findViewById(R.id.textViewOrderSalesLineSum));

        // The line is looked up again here to build the same cache key getChildrenCount used.
        MyDatabase.OrderLine l = AppState.getInstance().orderState.order.lines.get(groupPosition);
        String mSkuId = l.nomenclatureId.toString();

        // When the key is absent, a recycled row keeps its old text and only the background below
        // is set.
        if(childrenCache.containsKey(mSkuId)) {
            MyDatabase.DocumentEntry d = childrenCache.get(mSkuId).get(childPosition);

            // date is stored either with time (14 chars) or without (8 chars)
            String date = d.datedoc;
            // Dates of any other length are shown unchanged.
            if(date.length() == 14) {
                date = FormatUtils.formatDateTime(date);
            }
            else if(date.length() == 8) {
                date = FormatUtils.formatDate(date);
            }
            tvDocID.setText(d.numdoc + "; " + date);

            // Quantity is divided by the line's unit coefficient, e.g. 24 base units with a
            // coefficient of 12 show as 2 of the line's unit. Only coefficients above 0.001 get
            // the unit name appended; with a smaller coefficient the quantity is shown as it is.
            if(l.coefficient > 0.001) {
                tvQuantity.setText(FormatUtils.formatDouble(d.quantity / l.coefficient, "%.3f") + l.ed);
            } else {
                tvQuantity.setText(FormatUtils.formatDouble(d.quantity, "%.3f"));
            }

            // The entry's price fills the sum column, using the same format as group totals.
            tvSum.setText(String.format(session.config.getSumFormat(context), FormatUtils.formatDouble(d.price, "%.3f")));
        }

        // Every child row gets a dark gray background, whether or not its fields were filled.
        arg3.setBackgroundColor(Color.DKGRAY);

        return arg3;
    }

    @Override
    public boolean isChildSelectable(int i, int i2) {
        // History rows only show information and can't be selected.
        return false;
	}
	
	/**
	 * Starts with an empty cache and a null cacheClientId, so the first getChildrenCount call
	 * always clears the cache and records the order's client.
	 */
	public OrderLinesAdapter(Context context, int textColor) {
		this.context = context;
        this.textColor = textColor;
        childrenCache = new HashMap();
        session = AppState.getInstance();
    }

}
