/*
 * Downloads the substitution plan pages, parses them into Vertretung and MotD entries, and
 * compares them with the entries saved by the previous run. It can then send notifications for
 * today and tomorrow before saving the result. All work starts in the constructor, which loads the
 * saved list, fetches an index page and collects its frame sources. getVertretungen then fetches
 * those frames one at a time, with each response starting the next request, and it queues extra
 * pages found through meta refresh tags. After the last page it either calls saveData directly or
 * goes through pushNotifications first, and saveData can switch the shown fragment through
 * setScreen.
 */
package com.draritor.vp;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;

import com.draritor.extras.Functions;
import com.draritor.extras.HttpRequest;
import com.draritor.extras.TinyDB;
import com.draritor.model.MotD;
import com.draritor.model.Vertretung;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DataFetcher {

	/**
	 * Relative page paths to fetch, index page frames first and then pages found through refresh
	 * tags; counterSingle indexes the next one to fetch, and counterFrames is how many came from
	 * the index page.
	 */
	private ArrayList<String> frames = new ArrayList<String>();
	private int counterFrames = 0, counterSingle = 0;
	private TinyDB tinydb;
	private ProgressDialog progress;
	private FragmentManager fm;
	private boolean refresh;
	private String date_today, date_tomorrow;

	/**
	 * Filled by the download chain, while listVertretungOld holds the entries restored from
	 * storage, each with its flag for an already sent notification.
	 */
	public ArrayList<MotD> listMotD = new ArrayList<MotD>();
	public ArrayList<Vertretung> listVertretung = new ArrayList<Vertretung>();
	public ArrayList<Vertretung> listVertretungOld = new ArrayList<Vertretung>();

	public DataFetcher(Context context, final Context conData,
			FragmentManager fragm, boolean showProgress, boolean refreshVal) {
		this.tinydb = new TinyDB(conData);
		// The dialog cannot be cancelled, so each end of the download chain, on success or
		// failure, dismisses it when it exists.
		if (showProgress) {
			progress = new ProgressDialog(context);
			progress.setCancelable(false);
			progress.setTitle("Daten herunterladen");
			progress.setMessage("Bitte warten...");
			progress.show();
		}
		Log.d("FFGAlarm", "datafetcher fired");
		this.fm = fragm;
		this.refresh = refreshVal;

		listVertretung.clear();
		listVertretungOld.clear();
		listMotD.clear();

		// Both dates use day and month without leading zeros and are fixed once, here.
		// pushNotifications compares them with the first space-separated word of each entry's
		// date, so parsed page titles must use the same form.
		DateFormat dateFormat = new SimpleDateFormat("d.M.yyyy");
		Date date = new Date();
		this.date_today = dateFormat.format(date);
		Calendar c = Calendar.getInstance();
		Date date1 = new Date();
		c.setTime(date1);
		c.add(Calendar.DATE, 1);
		date1 = c.getTime();
		this.date_tomorrow = dateFormat.format(date1);

		// Each stored string is one JSON object written by saveData; an entry that is missing a
		// key or cannot be parsed is skipped, and the rest still load.
		if (!tinydb.getListString("vertretungenData").isEmpty()) {
			for (String oldString : tinydb.getListString("vertretungenData")) {
				JSONObject object;
				try {
					object = new JSONObject(oldString);
					String savedDatum = object.getString("date");
					String savedKlasse = object.getString("klasse");
					String savedStunde = object.getString("stunde");
					String savedFach = object.getString("fach");
					String savedLehrer = object.getString("lehrer");
					String savedVertreter = object.getString("vertreter");
					String savedRaum = object.getString("raum");
					String savedArt = object.getString("art");
					String savedText = object.getString("text");
					boolean savedAlreadyThrown = object
							.getBoolean("alreadyThrown");
					Vertretung savedVertretung = new Vertretung(savedDatum,
							savedKlasse, savedStunde, savedFach, savedLehrer,
							savedVertreter, savedRaum, savedArt, savedText,
							savedAlreadyThrown);
					listVertretungOld.add(savedVertretung);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// The index page lists the plan as frames. Only sources containing a slash are kept, and
		// their count becomes counterFrames before the first frame is fetched.
		HttpRequest.get(
				"http://www.draritor.de/planschueler/subst_001.htm",
				null, new AsyncHttpResponseHandler() {

					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						final String selRes = Functions.byteToString(response);
						Document doc = Jsoup.parse(selRes, "UTF-8");
						Elements elFrames = doc.select("frame");

						for (Element frame : elFrames) {
							if (frame.attr("src").contains("/")) {
								frames.add(frame.attr("src"));
							}
						}
						counterFrames = frames.size();
						getVertretungen(true, conData);
					}

					// If the index cannot be fetched, the chain never starts and storage is left
					// unchanged.
					public void onFailure(int statusCode, Header[] headers,
							byte[] errResponse, Throwable t) {
						if (progress != null && progress.isShowing())
							progress.dismiss();
					}
				});
	}

	/**
	 * Fetches frames[counterSingle], parses it, and calls itself from the response handler for the
	 * next index, so pages are processed strictly one after another. motd is true for index page
	 * frames, whose message of the day is read, and false for pages appended through refresh
	 * redirects.
	 */
	private void getVertretungen(final boolean motd, final Context conData) {
		// With no frames there is nothing to parse, so only the dialog is closed and nothing is
		// saved.
		if (frames.size() > 0) {
			HttpRequest.get("http://www.draritor.de/planschueler/"
					+ frames.get(counterSingle), null,
					new AsyncHttpResponseHandler() {

						public void onSuccess(int statusCode, Header[] headers,
								byte[] response) {
							final String selRes = Functions
									.byteToString(response);
							Document doc = Jsoup.parse(selRes, "UTF-8");
							if (motd) {
								// Row 0 of the info table is skipped. Cells are joined by spaces,
								// and each row except the last ends with two line breaks, so rows
								// A|B and C give " A B<br><br> C", trimmed before storing.
								Elements elMotD = doc.select("tr.info");
								String motdText = "";
								for (int i = 1; i < elMotD.size(); i++) {
									Elements elTdInfo = elMotD.get(i).select(
											"td.info");
									for (int x = 0; x < elTdInfo.size(); x++) {
										if (x == elTdInfo.size() - 1
												&& i != elMotD.size() - 1) {
											motdText += " "
													+ elTdInfo.get(x).html()
													+ "<br><br>";
										} else {
											motdText += " "
													+ elTdInfo.get(x).html();
										}
									}
								}
								String motdDate, zeichen;
								// The title is cut at its first comma, or at its first space if it
								// has no comma, so a title of the form "date, weekday" keeps only
								// the date.
								Element elDate = doc.select("div.mon_title").first();
								if (elDate.text().contains(","))
									zeichen = "\\,";
								else
									zeichen = " ";
								motdDate = elDate.text().split(zeichen)[0]
											.trim();
								listMotD.add(new MotD(motdDate, motdText.trim()));
							}
							String date, zeichen;
							Element elDate = doc.select("div.mon_title").first();
							if (elDate.text().contains(","))
								zeichen = "\\,";
							else
								zeichen = " ";
							date = elDate.text().split(zeichen)[0].trim();
							// Cells arrive as one flat list, eight per row, in the order Klasse,
							// Stunde, Fach, Lehrer, Vertreter, Raum, Art, Text. x steps by eight
							// to the start of each row, and any empty cell is stored as "---".
							Elements data = doc.select("td.list");
							for (int x = 0; x < data.size(); x += 8) {
								if (data.size() >= 8) {
									String klasse, stunde, fach, lehrer, vertreter, raum, art, text;
									if (data.get(x).text().equals(""))
										klasse = "---";
									else
										klasse = data.get(x).text();
									if (data.get(x + 1).text().equals(""))
										stunde = "---";
									else
										stunde = data.get(x + 1).text();
									if (data.get(x + 2).text().equals(""))
										fach = "---";
									else
										fach = data.get(x + 2).text();
									if (data.get(x + 3).text().equals(""))
										lehrer = "---";
									else
										lehrer = data.get(x + 3).text();
									if (data.get(x + 4).text().equals(""))
										vertreter = "---";
									else
										vertreter = data.get(x + 4).text();
									if (data.get(x + 5).text().equals(""))
										raum = "---";
									else
										raum = data.get(x + 5).text();
									if (data.get(x + 6).text().equals(""))
										art = "---";
									else
										art = data.get(x + 6).text();
									if (data.get(x + 7).text().equals(""))
										text = "---";
									else
										text = data.get(x + 7).text();
									listVertretung.add(new Vertretung(date, klasse,
											stunde, fach, lehrer, vertreter,
											raum, art, text, false));
								}
							}

							// Follow meta refresh redirects to further pages of the same frame
							Pattern p = Pattern
									.compile("<meta http-equiv=\"refresh\" content=\"(.*?)\">");
							Matcher m = p.matcher(selRes);
							while (m.find()) {
								// The text after "URL=" is the next page, and a target containing
								// 001.htm is skipped so the chain does not restart at the first
								// page. The current frame's first path segment is prefixed, so
								// "dir/subst_001.htm" pointing to "subst_002.htm" queues
								// "dir/subst_002.htm".
								String nextPage = m.group(0).split("URL=")[1];
								if (!nextPage.isEmpty()
										&& !nextPage.contains("001.htm")) {
									frames.add(frames.get(counterSingle).split(
											"/")[0]
											+ "/"
											+ nextPage.replace("\">", "").trim());
								}
							}

							// Example: with two index frames and one redirect found on the first,
							// counterSingle runs 0 and 1 with motd true, then 2 with motd false,
							// and after page 2 the last branch finishes the run.
							counterSingle++;
							if (counterSingle < counterFrames) {
								getVertretungen(true, conData);
							} else if (counterSingle < frames.size()) {
								getVertretungen(false, conData);
							} else {
								if (progress != null && progress.isShowing())
									progress.dismiss();

								// Reached once, after the last page; the refresh time is stored
								// before filtering and saving.
								tinydb.putString("lastRefresh",
										String.valueOf(Functions.getTime()));

								ArrayList<Vertretung> listRemove = new ArrayList<Vertretung>();
								// Entries whose class contains "neu" are removed from the list.
								// Each other entry takes its alreadyThrown flag from comparisons
								// with stored entries that were already notified.
								for (Vertretung vpTemp : listVertretung) {
									if (vpTemp.getKlasse().contains("neu")) {
										listRemove.add(vpTemp);
									} else {
										for (Vertretung old : listVertretungOld) {
											if (old.isAlreadyThrown()) {
												vpTemp.setAlreadyThrown(true);
												if (!vpTemp.equals(old))
													vpTemp.setAlreadyThrown(false);
											}
										}
									}
								}
								listVertretung.removeAll(listRemove);

								// Notifications are built only when a class is set, it is not
								// "all", and the notiVP setting (true by default) is on. Every
								// other case saves at once, and pushNotifications also ends by
								// saving.
								if (tinydb.getString("class").isEmpty()
										|| tinydb.getString("class").equals(
												"all")
										|| !tinydb.getBoolean("notiVP", true)) {
									saveData();
								} else {
									pushNotifications(conData);
								}
							}
						}

						// A failed page ends the chain here; the dialog closes, but nothing parsed
						// so far is saved.
						public void onFailure(int statusCode, Header[] headers,
								byte[] errResponse, Throwable t) {
							if (progress != null && progress.isShowing())
								progress.dismiss();
						}
					});
		} else {
			if (progress != null && progress.isShowing())
				progress.dismiss();
		}
	}

	/**
	 * Sends up to two notifications, one counting entries for today and one for tomorrow, then
	 * saves. vpArt selects the match: 0 compares each entry's class with the stored class, 1
	 * compares its teacher with the stored teacher, and any other value matches nothing.
	 */
	private void pushNotifications(Context context) {
		ArrayList<Vertretung> listPush = new ArrayList<Vertretung>();
		ArrayList<Vertretung> listRemove = new ArrayList<Vertretung>();
		boolean newEntry = false;
		String klasse = tinydb.getString("class");
		String teacher = tinydb.getString("teacher");
		int art = tinydb.getInt("vpArt", 0);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());

		for (Vertretung vpTemp : listVertretung) {
			// A class like "7.2" gives the stufe "7". An entry matches if its class contains
			// "7.2", or if its class has no dot and contains "7".
			String stufe = klasse;
			if (klasse.contains("."))
				stufe = klasse.split("\\.")[0].trim();
			// A lesson range such as "3-4" uses its start, "3". Only lessons whose start time from
			// Functions.getHourTime is still ahead are pushed, and those without a lesson, stored
			// as "---", which have no start time.
			String zeitC = vpTemp.getStunde();
			if (vpTemp.getStunde().contains("-") && !vpTemp.getStunde().equals("---"))
				zeitC = vpTemp.getStunde().split("\\-")[0].trim();
			else
				zeitC = vpTemp.getStunde().trim();
			if (art == 0) {
				if (vpTemp.getDate().split(" ")[0].equals(date_today)
						&& !vpTemp.isAlreadyThrown()
						&& !klasse.isEmpty()
						&& (vpTemp.getKlasse().contains(klasse) || (!vpTemp
								.getKlasse().contains(".") && vpTemp
								.getKlasse().contains(stufe)))
						&& (zeitC.equals("---") || calendar.getTimeInMillis() < Functions
								.getHourTime(Integer.valueOf(zeitC)))) {
					listPush.add(vpTemp);
				}
			} else if (art == 1) {
				if (vpTemp.getDate().split(" ")[0].equals(date_today)
						&& !teacher.isEmpty()
						&& !vpTemp.isAlreadyThrown()
						&& vpTemp.getLehrer().contains(teacher)
						&& (zeitC.equals("---") || calendar.getTimeInMillis() < Functions
								.getHourTime(Integer.valueOf(zeitC)))) {
					listPush.add(vpTemp);
				}
			}
		}

		// Each candidate is flagged once any stored entry exists, and candidates equal to a stored
		// entry are dropped, so the count covers only entries absent from the last saved data.
		for (Vertretung pushTemp : listPush) {
			for (Vertretung old : listVertretungOld) {
				pushTemp.setAlreadyThrown(true);
				if (pushTemp.equals(old)) {
					listRemove.add(pushTemp);
				}
			}
		}
		listPush.removeAll(listRemove);

		// If a stored entry for today was already notified, the message calls the remaining ones
		// new.
		for (Vertretung old : listVertretungOld) {
			if (old.getDate().equals(date_today)
					&& old.isAlreadyThrown()) {
				newEntry = true;
				break;
			}
		}

		String msg = "";
		if (newEntry) {
			if (listPush.size() == 1)
				msg = "Du hast heute " + listPush.size() + " neue Vertretung!";
			else
				msg = "Du hast heute " + listPush.size() + " neue Vertretungen!";
		} else {
			if (listPush.size() == 1)
				msg = "Du hast heute " + listPush.size() + " Vertretung!";
			else
				msg = "Du hast heute " + listPush.size() + " Vertretungen!";
		}

		// No notification is sent for zero entries; the third argument is 1 for today's message
		// and 2 for tomorrow's.
		if (listPush.size() > 0) {
			Functions.sendNotification(msg, context, 1, art);
		}

		// Every not-yet-flagged entry in the full list that equals a pushed one ends up flagged,
		// so the saved data records it as notified for the next run to restore.
		for (Vertretung pushTemp : listPush) {
			for (Vertretung gesamt : listVertretung) {
				if (!gesamt.isAlreadyThrown()) {
					gesamt.setAlreadyThrown(true);
					if (!pushTemp.equals(gesamt))
						gesamt.setAlreadyThrown(false);
				}
			}
		}

		// Reset for the tomorrow pass, which repeats the same steps with date_tomorrow. Tomorrow's
		// lessons are all ahead, so their start times are not compared.
		listPush.clear();
		listRemove.clear();
		newEntry = false;

		for (Vertretung vpTemp : listVertretung) {
			String stufe = klasse;
			if (klasse.contains("."))
				stufe = klasse.split("\\.")[0].trim();
			if (art == 0) {
				if (vpTemp.getDate().split(" ")[0].equals(date_tomorrow)
						&& !vpTemp.isAlreadyThrown()
						&& !klasse.isEmpty()
						&& (vpTemp.getKlasse().contains(klasse) || (!vpTemp
								.getKlasse().contains(".") && vpTemp
								.getKlasse().contains(stufe)))) {
					listPush.add(vpTemp);
				}
			} else if (art == 1) {
				if (vpTemp.getDate().split(" ")[0].equals(date_tomorrow)
						&& !vpTemp.isAlreadyThrown()
						&& !teacher.isEmpty()
						&& vpTemp.getLehrer().contains(teacher)) {
					listPush.add(vpTemp);
				}
			}
		}

		for (Vertretung pushTemp : listPush) {
			for (Vertretung old : listVertretungOld) {
				pushTemp.setAlreadyThrown(true);
				if (pushTemp.equals(old)) {
					listRemove.add(pushTemp);
				}
			}
		}
		listPush.removeAll(listRemove);

		for (Vertretung old : listVertretungOld) {
			if (old.getDate().equals(date_tomorrow)
					&& old.isAlreadyThrown()) {
				newEntry = true;
				break;
			}
		}

		if (newEntry) {
			if (listPush.size() == 1)
				msg = "Du hast morgen " + listPush.size() + " neue Vertretung!";
			else
				msg = "Du hast morgen " + listPush.size()
						+ " neue Vertretungen!";
		} else {
			if (listPush.size() == 1)
				msg = "Du hast morgen " + listPush.size() + " Vertretung!";
			else
				msg = "Du hast morgen " + listPush.size() + " Vertretungen!";
		}

		if (listPush.size() > 0) {
			Functions.sendNotification(msg, context, 2, art);
		}

		for (Vertretung pushTemp : listPush) {
			for (Vertretung gesamt : listVertretung) {
				if (!gesamt.isAlreadyThrown()) {
					gesamt.setAlreadyThrown(true);
					if (!pushTemp.equals(gesamt))
						gesamt.setAlreadyThrown(false);
				}
			}
		}

		// Saving comes after both passes so that the flags set above are written.
		saveData();
	}

	/**
	 * Stores both lists as JSON strings, which the constructor reads back on the next run. It then
	 * refreshes the plan fragment when refresh was requested, and changes the screen when a
	 * FragmentManager was given.
	 */
	private void saveData() {
		ArrayList<String> saveList = new ArrayList<String>();
		ArrayList<String> saveMotD = new ArrayList<String>();
		for (int i = 0; i < listVertretung.size(); i++) {
			saveList.add(listVertretung.get(i).getJSONObject().toString());
		}
		for (int i = 0; i < listMotD.size(); i++) {
			saveMotD.add(listMotD.get(i).getJSONObject().toString());
		}
		tinydb.putListString("vertretungenData", saveList);
		tinydb.putListString("motdData", saveMotD);
		if (refresh) {
			VertretungenFragment.handleVertretungen();
		}
		if (fm != null)
			setScreen();
	}

	/**
	 * prefFirstScreen 0 or 1 shows the plan, and 3 shows the chat or its login depending on
	 * MainActivity.chatActive; any other value leaves the current screen.
	 */
	private void setScreen() {
		int screen = tinydb.getInt("prefFirstScreen", 0);
		if (screen == 0 || screen == 1) {
			fm.beginTransaction()
					.replace(R.id.content_frame, new VertretungenFragment())
					.commit();
		} else if (screen == 3) {
			if (MainActivity.chatActive) {
				fm.beginTransaction().replace(R.id.content_frame, new ChatFragment()).commit();
			} else {
				fm.beginTransaction()
						.replace(R.id.content_frame, new ChatFragmentLogin())
						.commit();
			}
		}
	}
}
