/*
 * Backs an expandable list of Vertretung entries in which each group has exactly one child. The
 * group row shows hour, subject, class and type, and the child row shows every field of the same
 * entry. Rows alternate between gray and white by position. A group row is repainted with the
 * toolbar color, white text, white icons and a visible expired label when its date is today and
 * its starting hour, passed through Functions.getHourTime, is not later than the moment captured
 * in the constructor. That moment is taken once, so the comparison uses the time the adapter was
 * created, not the time the row is drawn.
 */
package com.draritor.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.devspark.robototextview.widget.RobotoTextView;
import com.draritor.extras.Functions;
import com.draritor.vp.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CustomVertretungAdapter extends BaseExpandableListAdapter {
	/**
	 * This field is static, so all instances share it, and each constructor overwrites it with the
	 * inflater of the newest context.
	 */
	private static LayoutInflater inflater = null;

	Context context;
	ArrayList<Vertretung> result = new ArrayList<Vertretung>();

	private Calendar calendar;

	public CustomVertretungAdapter(Context context,
                                   ArrayList<Vertretung> arrayList) {
		// The caller's list reference is kept as given, so the adapter reads whatever that list
		// holds at the moment each row is drawn.
		result = arrayList;
		this.context = context;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Taken once and never refreshed, so an adapter that stays alive does not mark later
		// lessons as passed until it is recreated.
		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group has a single detail child, and that child displays the same Vertretung. For
		// this reason getChild returns the group's element.
		return 1;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return result.get(groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return result.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Ids are plain positions, which is why hasStableIds reports false.
		return groupPosition;
	}

	@Override
	public int getGroupCount() {
		return result.size();
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// The holder is built fresh on each call and never stored as a view tag, so every field
		// lookup runs again even when convertView is reused.
		HolderDetail holder = new HolderDetail();
		View rowView = convertView;
		// A reused row is only re-filled here. Every text is overwritten below, so values from
		// another entry cannot remain.
		if (rowView == null) {

			LayoutInflater mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = mInflater.inflate(
					R.layout.vertretungen_detail_listitem, null);
		}

		holder.vDatum = (RobotoTextView) rowView
				.findViewById(R.id.vDatum_detail);
		holder.vStunde = (RobotoTextView) rowView
				.findViewById(R.id.vStunde_detail);
		holder.vFach = (RobotoTextView) rowView.findViewById(R.id.vFach_detail);
		holder.vLehrer = (RobotoTextView) rowView
				.findViewById(R.id.vLehrer_detail);
		holder.vArt = (RobotoTextView) rowView.findViewById(R.id.vArt_detail);
		holder.vText = (RobotoTextView) rowView.findViewById(R.id.vText_detail);
		holder.vRaum = (RobotoTextView) rowView.findViewById(R.id.vRaum_detail);
		holder.vKlasse = (RobotoTextView) rowView
				.findViewById(R.id.vKlasse_detail);
		holder.vVertreter = (RobotoTextView) rowView.findViewById(R.id.vVertreter_detail);

		holder.vDatum.setText(result.get(groupPosition).getDate());
		holder.vStunde.setText(result.get(groupPosition).getStunde());
		holder.vFach.setText(result.get(groupPosition).getFach());
		holder.vLehrer.setText(result.get(groupPosition).getLehrer());
		holder.vArt.setText(result.get(groupPosition).getArt());
		holder.vText.setText(result.get(groupPosition).getText());
		holder.vRaum.setText(result.get(groupPosition).getRaum());
		holder.vKlasse.setText(result.get(groupPosition).getKlasse());
		holder.vVertreter.setText(result.get(groupPosition).getVertreter());

		RelativeLayout bg = (RelativeLayout) rowView
				.findViewById(R.id.rlVertretungDetailListItem);
		// Even positions get gray and odd positions get white, which matches the striping of the
		// group row above.
		if (groupPosition % 2 == 0) {
			bg.setBackgroundColor(context.getResources().getColor(
					R.color.lighterGray));
		} else {
			bg.setBackgroundColor(context.getResources().getColor(R.color.white));
		}

		return rowView;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Holder holder = new Holder();
		// convertView is ignored and a new row is inflated on every call. A row that was
		// highlighted as expired therefore cannot carry its colors, icons or label into a row that
		// is not expired.
		View rowView = inflater.inflate(R.layout.vertretungen_listitem, null);
		holder.tvVertretungStunde = (RobotoTextView) rowView
				.findViewById(R.id.tvVertretungStunde);
		holder.tvVertretungFach = (RobotoTextView) rowView
				.findViewById(R.id.tvVertretungFach);
		holder.tvVertretungKlasse = (RobotoTextView) rowView
				.findViewById(R.id.tvVertretungKlasse);
		holder.tvVertretungArt = (RobotoTextView) rowView
				.findViewById(R.id.tvVertretungArt);
		holder.tvVertretungExpired = (RobotoTextView) rowView
				.findViewById(R.id.tvVertretungExpired);
		holder.ivExpand = (ImageView) rowView
				.findViewById(R.id.ivVertretungExpand);

		holder.tvVertretungStunde.setText("Stunde: "
				+ result.get(groupPosition).getStunde());
		holder.tvVertretungFach.setText("Fach: "
				+ result.get(groupPosition).getFach());
		holder.tvVertretungKlasse.setText("Klasse: "
				+ result.get(groupPosition).getKlasse());
		holder.tvVertretungArt.setText(result.get(groupPosition).getArt());

		holder.tvVertretungKlasse.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_uhr_grau, 0, 0, 0);
		holder.tvVertretungKlasse.setCompoundDrawablePadding(10);
		holder.tvVertretungStunde.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.ic_klasse_grau, 0, 0, 0);
		holder.tvVertretungStunde.setCompoundDrawablePadding(10);


		// Takes the first hour of a range. For example, "3 - 4" gives "3", "5" stays "5", and
		// "---" (no lesson) is kept unsplit so the check below can skip it.
		String hourToCheck;
		if (result.get(groupPosition).getStunde().contains("-") && !result.get(groupPosition).getStunde().equals("---")) {
			hourToCheck = result.get(groupPosition).getStunde().split("\\-")[0].trim();
		} else {
			hourToCheck = result.get(groupPosition).getStunde().trim();
		}

		// The pattern d.M.yyyy has no leading zeros, so the first space-separated token of the
		// entry date must use exactly this form to count as today.
		DateFormat dateFormat = new SimpleDateFormat("d.M.yyyy");
		Date date = new Date();
		String date_today = dateFormat.format(date);

		RelativeLayout bg = (RelativeLayout) rowView
				.findViewById(R.id.rlVertretungListItem);

		if (groupPosition % 2 == 0) {
			bg.setBackgroundColor(context.getResources().getColor(
					R.color.lighterGray));
		} else {
			bg.setBackgroundColor(context.getResources().getColor(R.color.white));
		}

		// The conditions short-circuit. The "---" check runs before Integer.valueOf, so "---" is
		// never parsed, but any other non-numeric hour on today's date throws
		// NumberFormatException.
		if (result.get(groupPosition).getDate().split(" ")[0].equals(date_today)
				&& !hourToCheck.equals("---") // no lesson, so none that has passed
				&& calendar.getTimeInMillis() >= Functions.getHourTime(Integer.valueOf(hourToCheck))) {

			// The highlight color goes on the row root, while the striping above was set on the
			// inner layout bg.
			rowView.setBackgroundColor(context.getResources().getColor(
					R.color.toolbarColor));
			holder.tvVertretungStunde.setTextColor(context.getResources()
					.getColor(R.color.white));
			holder.tvVertretungFach.setTextColor(context.getResources()
					.getColor(R.color.white));
			holder.tvVertretungKlasse.setTextColor(context.getResources()
					.getColor(R.color.white));
			holder.tvVertretungArt.setTextColor(context.getResources()
					.getColor(R.color.white));
			holder.tvVertretungKlasse.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_uhr_white, 0, 0, 0);
			holder.tvVertretungStunde
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_klasse_white, 0, 0, 0);

			// The expired label and the white expand icon are set only in this branch.
			holder.tvVertretungExpired.setVisibility(View.VISIBLE);
			holder.ivExpand.setImageDrawable(context.getResources().getDrawable(
					R.drawable.ic_expand_white));
		}

		return rowView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Detail rows are for display only and cannot be selected.
		return false;
	}

	/**
	 * Holds the group row's views; it is filled again on every getGroupView call.
	 */
	public class Holder {
		RobotoTextView tvVertretungStunde, tvVertretungFach,
				tvVertretungKlasse, tvVertretungArt, tvVertretungExpired;

		ImageView ivExpand;
	}

	public class HolderDetail {
		RobotoTextView vDatum, vStunde, vFach, vLehrer, vArt, vText, vRaum,
				vKlasse, vVertreter;
	}

}
