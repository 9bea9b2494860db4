/*
 * Shows the device kinds the user can set up and opens the next step for the chosen row. onCreate
 * fills the title list and the DeviceListAdapter, clears plant and flow keys from the shared JSON
 * data, and installs the click handler. That handler picks the next screen by position and, for
 * some rows, stores the device keys that later screens read. onResume runs on every return,
 * empties the shared data and rechecks NFC. The resulting nfcAvailable decides between reading a
 * tag and pairing by hand when a sensor is replaced. Back and the up button lead to connect or
 * presentation depending on a stored preference.
 */
package net.pelmevia.iot.app.configuration.choose_device;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.pelmevia.iot.app.CXE2Configuration.TurnOnGateway;
import net.pelmevia.iot.app.CXEConfiguration.turnOnGateway;
import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.Activation.SecondGenSerial;
import net.pelmevia.iot.app.SecondVersion.Activation.StartActivation;
import net.pelmevia.iot.app.wegnology.configuration.qrcodemain;
import net.pelmevia.iot.app.configuration.nfc_read;
import net.pelmevia.iot.app.configuration.pairmanually;
import net.pelmevia.iot.app.configuration.presentation;
import net.pelmevia.iot.app.configuration.wakeup.wakeup_attached;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.sensor_application;
import net.pelmevia.iot.app.main.connect.connect;

import org.json.JSONException;
import org.json.JSONObject;

public class choose_device extends androidx.appcompat.app.AppCompatActivity {

	ListView deviceList;
	NfcAdapter nfcAdapter;
	ArrayList<String> cellTitles;
	global_variables globals;
	/**
	 * True unless the phone has no NFC adapter or the user cancelled the NFC-off dialog. It is set
	 * in onResume and read by the replace-sensor row.
	 */
	boolean nfcAvailable;
	/**
	 * Order matters: indices 0 to 10 are the positions that DeviceListAdapter draws and onItemClick
	 * acts on. Indices 2 and 5 share the same string under different headers.
	 */
	public void initCellTitles(){
		cellTitles = new ArrayList<>();
		cellTitles.add(this.getString(R.string.choose_device_cell_sensor_titlle));
		cellTitles.add(this.getString(R.string.choose_device_cell_activate));
		cellTitles.add(this.getString(R.string.choose_device_cell_sensor_new));
		cellTitles.add(this.getString(R.string.choose_device_cell_sensor_replace));
		cellTitles.add(this.getString(R.string.choose_device_cell_sensor_titlle2));
		cellTitles.add(this.getString(R.string.choose_device_cell_sensor_new));
		cellTitles.add(this.getString(R.string.choose_device_cell_activate_pool));
		cellTitles.add(this.getString(R.string.second_gen_activated_sensor));
		cellTitles.add(this.getString(R.string.choose_device_cell_gateway_titlle));
		cellTitles.add(this.getString(R.string.choose_device_cell_cxe));
		cellTitles.add(this.getString(R.string.choose_device_cell_cxe2));
	}
	@Override
	public void onBackPressed(){
		// Any stored value other than "no" (the default when unset) sends the user to connect,
		// otherwise to presentation. This activity is not finished, only covered by the new one.
		String dontPresentation = getSharedPreferences("User", 0).getString("dontPresentation","no");
		if(!dontPresentation.equals("no")){
			startActivity(new Intent(choose_device.this, connect.class));
		} else {
			startActivity(new Intent(choose_device.this, presentation.class));
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView( R.layout.choose_device);
		getSupportActionBar().setElevation( 0.0f);
		getSupportActionBar().setBackgroundDrawable( new ColorDrawable((this.getResources()).getColor(R.color.background)));
		{
			String str = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
			getSupportActionBar().setTitle(Html.fromHtml("<font color=" + str + "  face=\"Times New Roman\">" + (this.getString(R.string.choose_device_tittle)) + "</font>"));

		}
		globals = ((global_variables) getApplication());
		getSharedPreferences("User", 0);
		deviceList = findViewById(R.id.choseDeviceList);
		initCellTitles();
		DeviceListAdapter adapter = new DeviceListAdapter(this, cellTitles);

		deviceList.setAdapter(adapter);

		try {
			// Resets keys left from an earlier setup. Plant becomes an empty object and plantId
			// null, while isGateway and isReplace are removed.
			if(globals.getJsonData().has("Plant")){
				globals.putObject("Plant",new JSONObject());
			}
			if(globals.getJsonData().has("plantId")){
				globals.putString("plantId",null);
			}
			if(globals.getJsonData().has("isGateway")){
				globals.removeJsonKey("isGateway");
			}
			if(globals.getJsonData().has("isReplace")){
				globals.removeJsonKey("isReplace");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Check which item was clicked based on the position
				try {
					// Positions 0, 4 and 8 are headers and have no action.
					if (position == 2) {
						// A new sensor first gets its type on sensor_application, which then opens
						// nfc_read or pairmanually by the same NFC check.
						startActivity(new Intent(choose_device.this, sensor_application.class));


					} else if (position == 3) {
						// Marks the replacement flow for the screens that follow; onResume removes
						// it again when the user comes back here.
						globals.putString("isReplace","ok");
						if(nfcAvailable){
							startActivity(new Intent(choose_device.this, nfc_read.class));
						} else {
							startActivity(new Intent(choose_device.this, pairmanually.class));
						}
					} else if (position == 1) {
						startActivity(new Intent(choose_device.this, wakeup_attached.class));
					}
					else if (position == 5 || position == 7) {
						// Only the second-generation options set these keys before opening
						// SecondGenSerial, or (activated sensors) the asset screens.
						globals.putString("deviceType","MCS006");
						globals.putString("isConfigNewGen","ok");
						globals.putString("subscriptionDeviceType","motor_scan_v2");
						// Position 5 continues to SecondGenSerial and 7 to qrcodemain, both with
						// the same three keys.
						startActivity(new Intent(choose_device.this, position == 5 ? SecondGenSerial.class : qrcodemain.class));
					} else if (position == 6) {
						startActivity(new Intent(choose_device.this, StartActivation.class));
					}
					else if (position == 9) {
						startActivity(new Intent(choose_device.this, turnOnGateway.class));
					}
					else if (position == 10) {
						startActivity(new Intent(choose_device.this, TurnOnGateway.class));
					}
				} catch (JSONException e){
					// A JSON error from storing a key is shown through reportError, and no screen
					// is opened for that tap.
					globals.reportError(choose_device.this,e.toString());
					e.printStackTrace();

				}
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reset on every resume so the NFC state is read again, for example after the user comes
		// back from the NFC settings.
		nfcAvailable = true;
		globals.removeJsonKey("activate");
		globals.removeJsonKey("activate2");
		globals.removeJsonKey("isReplace");
		// The whole data object is replaced with an empty one here, so nothing stored by an
		// earlier flow, such as machine or deviceType, reaches the next choice.
		globals.setJsonData(new JSONObject());
		// getDefaultAdapter returns null on a device without NFC hardware, which leaves manual
		// pairing as the only route.
		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		if (nfcAdapter == null) {
			nfcAvailable = false;
		}
		else if (!nfcAdapter.isEnabled()) {

			// While NFC is switched off this dialog appears on each resume. Settings opens the
			// system NFC page, and Cancel sets nfcAvailable false so replacement falls back to
			// manual pairing. Until one button is pressed, nfcAvailable stays true.
			AlertDialog.Builder builder = new AlertDialog.Builder(choose_device.this);
			builder.setTitle(this.getString(R.string.presentation_nfcofftitle));
			builder.setMessage(this.getString(R.string.presentation_nfcoffdescription));
			builder.setPositiveButton(this.getString(R.string.presentation_settings), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(android.provider.Settings.ACTION_NFC_SETTINGS));
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(this.getString(R.string.presentation_cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					nfcAvailable = false;
				}
			});
			builder.create().show();
			Log.d("NFC", "NFC is disabled.");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			onBackPressed();
			return true;
		} else
			return false;
	}
}
