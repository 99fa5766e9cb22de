/*
 * Loads a text from the infoboard service when the view is created and shows it, or shows a
 * placeholder when no text is available.
 */
package com.draritor.vp;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.draritor.extras.Functions;
import com.draritor.extras.HttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class InfoboardFragment extends Fragment {

	private View mainView;
	private TextView text;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.fragment_infoboard, container, false);
		text = (TextView) mainView.findViewById(R.id.infoboard);
		getText();
		return mainView;
	}

	private void getText() {
		RequestParams params = new RequestParams();
		params.put("action", "get");
		// The request posts action=get. An empty body or the literal "empty" shows the
		// placeholder, while a failed request only shows a toast and leaves the text view
		// unchanged.
		HttpRequest.post(
				"http://www.planer.example/app/api/infoboard.php", params,
				new AsyncHttpResponseHandler() {
					public void onSuccess(int statusCode, Header[] headers, byte[] response) {
						String sResponse = Functions.byteToString(response);
						if(!"".equals(sResponse) && !"empty".equals(sResponse)) {
							text.setText(sResponse);
						} else {
							text.setText("Aktuell gibt es keine Informationen hier.");
						}
					}
					public void onFailure(int statusCode, Header[] headers, byte[] errResponse, Throwable t) {
						// The toast uses the static MainActivity.context, not this fragment's own
						// activity.
						Toast.makeText(MainActivity.context, "Fehler beim Abfragen der Daten.", Toast.LENGTH_SHORT).show();
					}
				});
	}

}
