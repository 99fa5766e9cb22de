/*
 * Displays stored substitution entries and daily messages as swipeable pages, one set per date.
 * onCreateView inflates the layout and picks the view mode (pupil or teacher) from the fragment
 * arguments or a stored setting. It then wires the back and forward buttons and the page listener,
 * and calls handleVertretungen. That static method parses the JSON strings saved in TinyDB, groups
 * them by date and fills the shared static pages and listDates collections, which the pager
 * adapter and the bottom-bar label read. Because all state is static, handleVertretungen relies on
 * onCreateView having already set tinydb, progress, pager and mainView.
 */
package com.draritor.vp;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.devspark.robototextview.util.RobotoTextViewUtils;
import com.devspark.robototextview.util.RobotoTypefaceManager;
import com.devspark.robototextview.widget.RobotoTextView;
import com.draritor.extras.TinyDB;
import com.draritor.model.CustomPagerAdapter;
import com.draritor.model.CustomVertretungAdapter;
import com.draritor.model.MotD;
import com.draritor.model.Vertretung;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class VertretungenFragment extends Fragment {
	/**
	 * All view references are static so the static handleVertretungen can reach them, and each new
	 * onCreateView replaces them with the views of the newest layout.
	 */
	private static CustomPagerAdapter mPagerAdapter;
	private static ViewPager pager;
	private static View mainView;
	/**
	 * pages and listDates are filled in step, so the date label for page i is always
	 * listDates.get(i); the page listener and the forward button depend on this pairing.
	 */
	private static Vector<View> pages = new Vector<View>();
	private static ProgressDialog progress;
	private static TinyDB tinydb;
	private static RobotoTextView tvBottomBar;
	private static ArrayList<String> listDates = new ArrayList<String>();

	// Art des Fragments
	// 1: Schueler
	// 2: Lehrer
	static int art = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept in a static field because handleVertretungen later looks up box_title, llBottomBar
		// and tvEmptyPager through it.
		mainView = inflater
				.inflate(R.layout.fragment_main, container, false);

		// Without this call the framework would not invoke onCreateOptionsMenu, and the refresh
		// item would not appear.
		setHasOptionsMenu(true);

		// Startseite
		tinydb = new TinyDB(getActivity());

		// Arguments take priority over the stored setting, and a missing "art" key inside them
		// falls back to 1 (pupil view).
		if (getArguments() != null) { // Wenn Argumente vorhanden sind, benutze
										// diese
			art = getArguments().getInt("art", 1);
		} else {
			// Lade die entsprechende Seite (Lehrer/Schueler) basierend auf der
			// Einstellung
			art = tinydb.getInt("prefFirstScreen", 0);
			// The stored setting is zero-based, so 0 becomes 1 (pupil) and 1 becomes 2 (teacher);
			// a missing setting reads as 0 and also gives the pupil view.
			art++;
		}

		// Pager Setup
		pager = (ViewPager) mainView.findViewById(R.id.viewPager);

		// Progress Dialog
		progress = new ProgressDialog(getActivity());
		// Not cancelable, so the dialog closes only through the dismiss call at the end of
		// handleVertretungen.
		progress.setCancelable(false);
		progress.setMessage("Bitte warten");

		// BottomBar Buttons
		final ImageButton cmdBack = (ImageButton) mainView
				.findViewById(R.id.cmdVPBack);
		final ImageButton cmdFor = (ImageButton) mainView
				.findViewById(R.id.cmdVPFor);
		tvBottomBar = (RobotoTextView) mainView.findViewById(R.id.tvBottomBar);

		cmdBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (pager.getCurrentItem() > 0) {
					pager.setCurrentItem(pager.getCurrentItem() - 1, true);
				}
			}
		});

		cmdFor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// pages.size() - 1 is the last index; with 4 pages, forward navigation stops at
				// item 3.
				if (pager.getCurrentItem() < pages.size() - 1) {
					pager.setCurrentItem(pager.getCurrentItem() + 1, true);
				}
			}
		});

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {
				// onPageScrolled receives the position of the leftmost visible page, so the label
				// follows the drag; the lookup relies on listDates being as long as pages.
				if (listDates.size() > 0) {
					tvBottomBar.setText(listDates.get(i));
				} else {
					tvBottomBar.setText("N/A");
				}
				
				// Verbergen der Navigationsbuttons am Anfang bzw. Ende
				if (pager.getCurrentItem() == 0) {
					cmdBack.setVisibility(View.INVISIBLE);
					cmdFor.setVisibility(View.VISIBLE);
				} else if (pager.getCurrentItem() == pages.size() - 1) {
					cmdBack.setVisibility(View.VISIBLE);
					cmdFor.setVisibility(View.INVISIBLE);
				} else {
					cmdBack.setVisibility(View.VISIBLE);
					cmdFor.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onPageSelected(int i) {
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}
		});

		// Lade die aktuellen Vertretungen aus dem Speicher
		handleVertretungen();

		return mainView;
	}

	// Manuelles Refresh der Daten
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
	}

	// Event Handler fuer Refresh
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_refresh:
			// Refresh is handed to DataFetcher; returning true below marks the item as handled,
			// and other items go to the superclass.
			new DataFetcher(MainActivity.context, getActivity(), null, true, true);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	// Funktion fuer das Zusammenstellen der Daten, anzeigen dieser
	static void handleVertretungen() {
		// Shown at the start and dismissed at the end of both branches, so the dialog covers the
		// whole rebuild.
		progress.show();

		ArrayList<Vertretung> savedVertretungList = new ArrayList<Vertretung>();
		ArrayList<MotD> savedMotDList = new ArrayList<MotD>();
		ArrayList<String> listTage = new ArrayList<String>();
		// Clearing the collections makes a repeated call rebuild every page rather than append to
		// the old ones.
		pages.clear();
		listDates.clear();

		// The rebuild runs only when both stored lists hold data; otherwise only the progress
		// dialog is shown and dismissed.
		if (!tinydb.getListString("vertretungenData").isEmpty()
				&& !tinydb.getListString("motdData").isEmpty()) {
			// Liest die Werte aus dem Speicher und uebertraegt in die
			// Listen
			ArrayList<String> savedData = tinydb.getListString("vertretungenData");
			// Each stored string is one JSON object; if a key is missing, a JSONException skips
			// just that entry. listTage collects the distinct dates in first-seen order and drives
			// the page loop.
			for (String s : savedData) {
				try {
					JSONObject jsonObject = new JSONObject(s);
					String savedDatum = jsonObject.getString("date");
					String savedKlasse = jsonObject.getString("klasse");
					String savedStunde = jsonObject.getString("stunde");
					String savedFach = jsonObject.getString("fach");
					String savedLehrer = jsonObject.getString("lehrer");
					String savedVertreter = jsonObject.getString("vertreter");
					String savedRaum = jsonObject.getString("raum");
					String savedArt = jsonObject.getString("art");
					String savedText = jsonObject.getString("text");
					boolean savedAlreadyThrown = jsonObject
							.getBoolean("alreadyThrown");

					Vertretung savedVertretung = new Vertretung(savedDatum,
							savedKlasse, savedStunde, savedFach, savedLehrer,
							savedVertreter, savedRaum, savedArt, savedText,
							savedAlreadyThrown);
					savedVertretungList.add(savedVertretung);

					if (!listTage.contains(savedDatum)) {
						listTage.add(savedDatum);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			for (String s : tinydb.getListString("motdData")) {
                try {
                    JSONObject jsonObject = new JSONObject(s);
                    String savedDatum = jsonObject.getString("date");
                    String savedText = jsonObject.getString("text");

                    MotD savedMotD = new MotD(savedDatum, savedText);
                    savedMotDList.add(savedMotD);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

			// The adapter wraps the pages vector itself, so pages added in the loop below appear
			// once notifyDataSetChanged is called.
			mPagerAdapter = new CustomPagerAdapter(MainActivity.context, pages);
			pager.setAdapter(mPagerAdapter);
			
			// Sortiere MessageOfTheDay nach Tagen
			ArrayList<MotD> motdData = new ArrayList<MotD>();
			LinearLayout.LayoutParams params2;
			for (int x = 0; x < listTage.size(); x++) {
				// Sortiere Vertretungen nach Tagen
				ArrayList<Vertretung> data = new ArrayList<Vertretung>();
				
				// Auslesen des passenden MotD zum Tag
				for (MotD motd : savedMotDList) {
					// Messages are matched to a day by exact equality of the date strings.
					if (motd.getDate().equals(listTage.get(x))) {
						motdData.add(motd);
					}
				}
				// A day without message of the day gets the fallback text, so motdData.get(x)
				// stays this day's entry.
				if (motdData.size() == x) {
					motdData.add(new MotD(listTage.get(x), "nicht verfügbar"));
				}

				// Layout ausfuellen
				RobotoTextView boxTitle = (RobotoTextView) mainView.findViewById(R.id.box_title);
				ScrollView scrollView = new ScrollView(MainActivity.context);
				FrameLayout.LayoutParams params_scroll = new FrameLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				scrollView.setLayoutParams(params_scroll);
				scrollView.setVerticalScrollBarEnabled(false);
				scrollView.setHorizontalScrollBarEnabled(false);
				scrollView.setPadding(0, 0, 0, 10);

				LinearLayout rlMotD = new LinearLayout(MainActivity.context);
				rlMotD.setOrientation(LinearLayout.VERTICAL);
				scrollView.addView(rlMotD);
				
				Typeface typeface = RobotoTypefaceManager.obtainTypeface(
						MainActivity.context, RobotoTypefaceManager.FontFamily.ROBOTO_SLAB,
						RobotoTypefaceManager.TextWeight.NORMAL, RobotoTypefaceManager.TextStyle.NORMAL);
				
				String motd = "nicht verfügbar";
				
				if(motdData.size() > x){
					motd = motdData.get(x).getText();
					
					// Prüfen ob in dem Text eine Info über das Wochenschema AB enthalten ist
					if(motdData.get(x).getText().contains("Woche A")){
						boxTitle.setText("Woche A");
						// Removes the week marker and any trailing line breaks, for example
						// "Info<br>Woche A<br>" becomes "Info<br><br>" and then "Info".
						motd = motd.replace("Woche A", "").replaceAll("(<br>)+$","").trim();
					}
					else if(motdData.get(x).getText().contains("Woche B")){
						boxTitle.setText("Woche B");
						motd = motd.replace("Woche B", "").replaceAll("(<br>)+$","").trim();
					}
					else{
						boxTitle.setText("Vertretungsplan");
					}
				}
				
				// Remove HTML leading linebreaks and spaces
				boolean indicator = true;
				// Strips leading line breaks one at a time and trims after each, for example "<br>
				// <br>Info" becomes "<br>Info" and then "Info"; text starting with whitespace
				// before the first "<br>" is left unchanged.
				while(indicator){
					if(motd.startsWith("<br>")){
						motd = motd.replaceFirst("<br>", "").trim();
					}
					else{
						indicator = false;
					}
				}
				
				// Extrahiere die String in eine Liste extra, wenn es mehrere Eintraege gibt
				ArrayList<String> motd_single = new ArrayList<>();
				// Entries separated by " <br> <br>" become separate rows, so "A <br> <br>B" gives
				// the rows "A" and "B".
				if(motd.contains(" <br> <br>")){
					for(String motd_line : motd.split(" <br> <br>")){
						motd_single.add(motd_line);
					}
				}
				else{
					motd_single.add(motd);
				}
				
				// Iteriere durch die Liste und füge die Daten ein
				for(String motd_text : motd_single){
					// Erstelle die passenden Views und fuege die Inhalte ein
					ImageView imageView = new ImageView(MainActivity.context);
					RobotoTextView textView = new RobotoTextView(MainActivity.context);
					LinearLayout llSingleLine = new LinearLayout(MainActivity.context);
					params2 = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params2.setMargins(0, 10, 0, 10);
					llSingleLine.setLayoutParams(params2);
					llSingleLine.setOrientation(LinearLayout.HORIZONTAL);
					llSingleLine.setGravity(Gravity.CENTER_VERTICAL);
					llSingleLine.setPadding(25, 0, 25, 0);
					RobotoTextViewUtils.setTypeface(textView, typeface);
					textView.setText(Html.fromHtml(motd_text));
					// The icon depends on the text: the cleaning-duty icon for rows mentioning
					// "Reinigungsdienst", the project icon for all others.
					if(motd_text.contains("Reinigungsdienst")){
						imageView.setImageDrawable(MainActivity.context.getResources().getDrawable(R.drawable.ic_reinigung));
					}
					else{
						imageView.setImageDrawable(MainActivity.context.getResources().getDrawable(R.drawable.ic_projekt));
					}
					llSingleLine.addView(imageView);
					llSingleLine.addView(textView);
					
					rlMotD.addView(llSingleLine);
				}

				// Füge einen Tab ein, wenn MotD vorhanden ist
				String zeichen;
				// The date string may continue after a comma or a space; the part before it must
				// be in the d.M.yyyy form that checkDate parses. The comma is escaped because
				// split takes a regular expression.
				if(motdData.get(x).getDate().contains(",")){
					zeichen = "\\,";
				}
				else{
					zeichen = " ";
				}
				// The message page and its date label are added in the same step, which keeps
				// pages and listDates aligned.
				if (checkDate(motdData.get(x).getDate().split(zeichen)[0].trim())) {
					pages.add(scrollView);
					listDates.add(listTage.get(x));
				}

				// Fuelle die Listen aus den vorhandenen Vertretungen entsprechend der Klasse/Lehrer
				for (Vertretung savedVertretung : savedVertretungList) {
					// Teacher mode keeps the day's entries whose substitute field contains the
					// stored teacher, and an empty teacher setting keeps none. Values of art other
					// than 1 or 2 add nothing.
					switch (art) {
					case 2: // Lehrer Ansicht
						String teacher = tinydb.getString("teacher");
						if (savedVertretung.getDate().equals(listTage.get(x))
								&& !tinydb.getString("teacher")
										.isEmpty()
								&& savedVertretung.getVertreter().contains(teacher)) {
							data.add(savedVertretung);
						}
						break;
					case 1: // Schueler Ansicht
						// Vertretungen nach Klassen sortieren
						String jg;
						// For a class like "10.2" the year part is "10". An entry "10.2" matches
						// directly, an entry "10" without a dot matches through the year, and
						// "10.1" is excluded.
						String klasse = tinydb.getString("class");
						if(klasse.contains(".")){
							jg = klasse.split("\\.")[0].trim();
						}
						else{
							jg = klasse;
						}
						if (savedVertretung.getDate().equals(listTage.get(x))
								&& !tinydb.getString("class")
										.isEmpty()
								&& (savedVertretung.getKlasse().contains(klasse)
								|| (!savedVertretung.getKlasse().contains(".")
								 && savedVertretung.getKlasse().contains(jg)))) {
							data.add(savedVertretung);
						} else if (savedVertretung.getDate().equals(listTage.get(x))
								&& !tinydb.getString("class")
										.isEmpty() && tinydb.getString("class")
						.equals("all")) {
							data.add(savedVertretung);
						} else if(savedVertretung.getDate().equals(listTage.get(x))
						&& tinydb.getString("class").isEmpty()){
							data.add(savedVertretung);
						}
						break;
					}
				}

				// Generiere einen Array Adapter und Liste-View, um die Elemente anzuzeigen
				ExpandableListView lvVertretung = new ExpandableListView(MainActivity.context);
				lvVertretung.setGroupIndicator(null);
				CustomVertretungAdapter ca = new CustomVertretungAdapter(MainActivity.context, data);
				lvVertretung.setAdapter(ca);

				LinearLayout rlVP = new LinearLayout(MainActivity.context);
				params2 = new LinearLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				rlVP.setOrientation(LinearLayout.VERTICAL);
				rlVP.setLayoutParams(params2);

				// The same view is added to the layout and registered as the list's empty view, so
				// the list hides it whenever it has entries and shows it when the filtered data is
				// empty.
				RobotoTextView emptyView = createEmptyView("Es gibt keine Vertretungen für dich in dieser Liste.");
				RobotoTextView notifyText = new RobotoTextView(MainActivity.context);
				RobotoTextViewUtils.setTypeface(notifyText, typeface);
				notifyText.setTextColor(MainActivity.context.getResources().getColor(R.color.darkGray));
				if (art == 2) {
					notifyText.setText("Für eine bessere Übersicht wähle bitte einen Lehrer in den Einstellungen aus. " +
							"Für nähere Informationen klicke auf die Stunde.");
				} else {
					notifyText.setText("Für eine bessere Übersicht wähle bitte deine Klasse in den Einstellungen aus. " +
							"Für nähere Informationen klicke auf die Stunde.");
				}
				notifyText.setPadding(25, 0, 25, 10);
                rlVP.addView(emptyView);
				lvVertretung.setEmptyView(emptyView);
				rlVP.addView(notifyText);
				rlVP.addView(lvVertretung);

				// Nur mit folgendem Code werden die aktuellen Vertretungen angezeigt
				if (checkDate(motdData.get(x).getDate().split(" ")[0].trim())) {
					pages.add(rlVP);
					listDates.add(listTage.get(x));
				}
			}

			// Benachrichtige, dass es neue Daten gibt
			mPagerAdapter.notifyDataSetChanged();

			// Wenn Vertretungen vorhanden sind, zeige diese an...
			if(listDates.size() > 0){
				tvBottomBar.setText(listDates.get(0));
			}
			else{ // ...ansonsten Zeige N/A an
				tvBottomBar.setText("N/A");
			}

			// Zeige Text an, wenn Liste leer ist
			RelativeLayout llBottomBar = (RelativeLayout) mainView.findViewById(R.id.llBottomBar);
			RobotoTextView tvEmptyPager = (RobotoTextView) mainView.findViewById(R.id.tvEmptyPager);

			// When no day passed checkDate, the pager and bottom bar are hidden and the
			// empty-pager text is shown; nothing in this method makes them visible again.
			if (pages.size() > 0) {
				// alle lassen, was gut ist
			} else {
				llBottomBar.setVisibility(View.GONE);
				pager.setVisibility(View.GONE);
				tvEmptyPager.setVisibility(View.VISIBLE);
			}
		}

		progress.dismiss();
	}
	
	/**
	 * Builds a bold Roboto Slab label, centered and filling its parent, that is used as the list's
	 * placeholder when it has no rows.
	 */
	private static RobotoTextView createEmptyView(String text){
		RobotoTextView emptyView = new RobotoTextView(MainActivity.context);
		Typeface typeface = RobotoTypefaceManager.obtainTypeface(MainActivity.context, RobotoTypefaceManager.FontFamily.ROBOTO_SLAB,
				RobotoTypefaceManager.TextWeight.BOLD, RobotoTypefaceManager.TextStyle.NORMAL);
		RobotoTextViewUtils.setTypeface(emptyView, typeface);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		emptyView.setLayoutParams(lp);
		emptyView.setPadding(20, 0, 20, 0);
		emptyView.setText(text);
		emptyView.setTextSize(16);
		emptyView.setTextColor(Color.BLACK);
		emptyView.setGravity(Gravity.CENTER);
		return emptyView;
	}
	
	/**
	 * Parses the date and today's date at midnight and compares them: it returns false for past
	 * days and for today from 17:00, and true for future days, for today before 17:00 and for
	 * strings that cannot be parsed.
	 */
	private static boolean checkDate(String datum) {
		try {
			int nowHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
			
			DateFormat dateFormat = new SimpleDateFormat("d.M.yyyy");
			Date date = dateFormat.parse(datum);
			long time = date.getTime();
			Date date2 = new Date();
			// Formatting today and parsing it again drops the time of day, so both values compare
			// as midnight timestamps.
			String date_today = dateFormat.format(date2);
			Date date3 = dateFormat.parse(date_today);
			long time2 = date3.getTime();
			// Vergangene Tage und der heutige Tag ab 17 Uhr werden ausgeblendet
			if (time < time2 || (datum.equals(date_today) && nowHour >= 17)) {
				return false;
			} else if (time > time2) {
				return true;
			}
		}
		catch (ParseException e) {
			e.printStackTrace();
		}
		return true;
	}
}
