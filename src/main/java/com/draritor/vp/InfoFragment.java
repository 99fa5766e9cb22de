/*
 * Shows a pager of fixed question-and-answer text pages, with left and right arrows that step one
 * page at a time and hide at either end. The pager, its adapter and the page list are static, so
 * every instance shares them and rebuilds them each time a view is created.
 */
package com.draritor.vp;

import android.app.Fragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.devspark.robototextview.util.RobotoTextViewUtils;
import com.devspark.robototextview.util.RobotoTypefaceManager;
import com.devspark.robototextview.widget.RobotoTextView;
import com.draritor.model.CustomInfoAdapter;

import java.util.Vector;

public class InfoFragment extends Fragment {

	private View mainView;
	private static ViewPager pager;
	private static CustomInfoAdapter mPagerAdapter;
	private static Vector<View> pages = new Vector<View>();
	private int counter = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_info, container, false);
		pager = (ViewPager) mainView.findViewById(R.id.viewPagerInfo);
		// The adapter gets the shared list before it is cleared and refilled. The
		// notifyDataSetChanged call after the five additions is what makes the pager show them.
		mPagerAdapter = new CustomInfoAdapter(pages);
		pager.setAdapter(mPagerAdapter);

		pages.clear();
		pages.add(createInfoTexts("<b>Was für eine App ist das hier?</b><br><br>Dies ist eine inoffizielle "
				+ "Vertretungsplan App für die Schule 'Felix-Fechenbach-Gesamtschule' aus Leopoldshöhe. Damit "
				+ "kannst Du immer deine Vertretungen einsehen und wirst stetig aktuell gehalten!"));
		pages.add(createInfoTexts("<b>Aha, okay.. und wer hat diese App hier entwickelt?</b><br><br>Diese "
				+ "App wurde von einem Schüler der Felix-Fechenbach-Gesamtschule entwickelt."));
		pages.add(createInfoTexts("<b>Ich habe einen Fehler in der App gefunden, wie kann ich Ihm Bescheid geben?</b>"
				+ "<br><br>Im Falle eines Bugs melde diesen bitte über diese eMail: support@mail.example"));
		pages.add(createInfoTexts("<b>Wird diese App denn noch weitere Funktionen oder Features bekommen?</b>"
				+ "<br><br>Sicherlich wird hier noch etwas dazu kommen, doch erstmal reichen die Grundfunktionen "
				+ "wie die Vertretungen und der Chat."));
		pages.add(createInfoTexts("<b>Dürfen sich andere auch die App runterladen, sprich andere Schüler und "
				+ "Lehrer?</b><br><br>Sicher doch!"));
		mPagerAdapter.notifyDataSetChanged();

		final ImageView ivLeft = (ImageView) mainView.findViewById(R.id.infoLeftArrow);
		final ImageView ivRight = (ImageView) mainView.findViewById(R.id.infoRightArrow);

		ivLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both arrows keep the item between 0 and pages.size()-1, so a tap at an end does
				// nothing.
				if (pager.getCurrentItem() > 0) {
					pager.setCurrentItem(pager.getCurrentItem() -1);
				}
			}
		});
		ivRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager.getCurrentItem() < pages.size()-1) {
					pager.setCurrentItem(pager.getCurrentItem() +1);
				}
			}
		});

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// Visibility is recomputed on every scroll callback from the current item: the
				// left arrow is hidden on the first page, the right arrow on the last, and both
				// are shown in between. With a single page only the first case applies.
				if (pager.getCurrentItem() == 0) {
					ivLeft.setVisibility(View.INVISIBLE);
					ivRight.setVisibility(View.VISIBLE);
				} else if (pager.getCurrentItem() == pages.size()-1) {
					ivLeft.setVisibility(View.VISIBLE);
					ivRight.setVisibility(View.INVISIBLE);
				} else {
					ivLeft.setVisibility(View.VISIBLE);
					ivRight.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageSelected(int arg0) {
			}
		});
		return mainView;
	}

	/**
	 * Builds one page as a scrollable Roboto Slab text view from the HTML string. Ids start at 123
	 * and rise by one per call, and counter belongs to the instance, so a new instance starts
	 * again at 123.
	 */
	private TextView createInfoTexts(String text) {
		final RobotoTextView tvInfo = new RobotoTextView(getActivity());
		Typeface typeface = RobotoTypefaceManager.obtainTypeface(getActivity(), RobotoTypefaceManager.FontFamily.ROBOTO_SLAB,
				RobotoTypefaceManager.TextWeight.NORMAL, RobotoTypefaceManager.TextStyle.NORMAL);
		RobotoTextViewUtils.setTypeface(tvInfo, typeface);
		tvInfo.setText(Html.fromHtml(text));
		tvInfo.setMovementMethod(new ScrollingMovementMethod());
		tvInfo.setId(counter+123);
		tvInfo.setTextColor(getResources().getColor(R.color.toolbarColor));
		counter += 1;
		tvInfo.setTextSize(16);
		return tvInfo;
	}

}
