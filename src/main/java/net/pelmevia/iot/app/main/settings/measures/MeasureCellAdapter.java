/*
 * Picks one of three row views by list position: a header at position 0, a progress row at
 * position 1 and a footer at position 2. The progress row counts the stored rows whose type is
 * "Measure" each time it is bound and subtracts that count from the total passed in at
 * construction, so the bar and its text show how many rows have left the store since the caller
 * took its baseline.
 */
package net.pelmevia.iot.app.main.settings.measures;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.database.MeasureStore;

public class MeasureCellAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    /**
     * Baseline count of Measure rows; position 1 subtracts the live count from it to get the
     * number shown as sent.
     */
    private final int total;

    public MeasureCellAdapter(Activity activity, List<String> items, int total) {
        super(activity, R.layout.new_measure_cell, items);
        this.activity = activity;
        this.total = total;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // All three layouts are inflated on every call and only one is kept; the recycled view
        // argument is never reused, so each bind rebuilds the row with current counts.
        View newView = inflater.inflate(R.layout.new_measure_cell, null, true);
        View header = inflater.inflate(R.layout.measuresheader, null, true);
        View footer = inflater.inflate(R.layout.measuresfooter, null, true);
        // Only positions 0 to 2 set this, so any other position makes getView return null.
        AtomicReference<View> returnView = new AtomicReference<>();

        TextView limitTextView = (TextView) newView.findViewById(R.id.text3);
        ImageView imageView = (ImageView) newView.findViewById(R.id.imageIcon2);
        TextView counterView = (TextView) newView.findViewById(R.id.item_counter2);
        ProgressBar progressBar = (ProgressBar) newView.findViewById(R.id.determinateBar2);
        TextView progressDescription = newView.findViewById(R.id.progressDescription);
        TextView headerTextView = (TextView) header.findViewById(R.id.text);
        TextView footerTextView = (TextView) footer.findViewById(R.id.textLabel);

        if(position == 0) {
            headerTextView.setText(R.string.measurescell_notsent);
            returnView.set(header);
        }
        if(position == 1) {
            limitTextView.setText(R.string.measurescell_measures);
            imageView.setImageResource(R.drawable.measures);
            MeasureStore measureStore = new MeasureStore(activity);
            // Queried on each bind, so replacing the adapter picks up store changes; the cursor is
            // closed as soon as it is counted.
            Cursor measuresCursor = measureStore.findMeasuresByColumn("type", "Measure");
            int countMeasures = measuresCursor.getCount();
            measuresCursor.close();
            String countMeasuresString = String.valueOf(countMeasures);

            counterView.setText(countMeasuresString);
            int sentMeasures = (total -  countMeasures);
            // Float division keeps the fraction: total 10 with 4 rows left gives 6 sent, 6/10f =
            // 0.6, times 100 rounds to 60, shown as "6 … (60%)". With total 0 and no rows, 0/0f is
            // NaN and Math.round gives 0.
            int progress = Math.round((1*sentMeasures/(float)total)*100);


            progressBar.setProgress(progress);
            progressDescription.setText(sentMeasures + " " + getContext().getText(R.string.measurescell_sent_measures) + " (" + progress + "%)");
            returnView.set(newView);
        }
        if(position == 2) {
            footerTextView.setText(R.string.measurescell_footer);
            returnView.set(footer);
        }

        return returnView.get();
    }
}
