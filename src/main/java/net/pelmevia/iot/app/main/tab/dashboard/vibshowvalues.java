/*
 * Turns the spectrum points saved in the app's shared JSON data into a two-column list of
 * frequency and amplitude. Each entry of fftPoints adds one frequency label and one formatted
 * amplitude, and DataHistoryAdapter shows them under a section title chosen by fftVariable. The
 * amplitude unit depends on the stored "User" preference (imperial or metric) and on
 * measurementType, which defaults to velocity. Any read or parse failure is reported through the
 * app and leaves the list with no adapter.
 */
package net.pelmevia.iot.app.main.tab.dashboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.datahistory.DataHistoryAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/***
 * Tela para mostrar as frequências analisadas
 */
public class vibshowvalues extends AppCompatActivity {
    ListView                                list;
    /**
     * labels and values are parallel lists filled in step, so they must always stay the same
     * length.
     */
    final ArrayList<String>                 labels           = new ArrayList<>();
    final ArrayList<String>                 values           = new ArrayList<>();
    global_variables                        app;
    /**
     * Only the velocity unit depends on this flag; the g unit is the same in both systems.
     */
    boolean                                 imperial;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Usa a tela de análise de frequência.
        setContentView(R.layout.vibshowvalues);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        String hex                    = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        // Seta o título da action bar!
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hex + "  face=\"Times New Roman\">" + "" + "</font>"));
        // A blank pair takes position 0, so point i from fftPoints ends up at index i + 1.
        labels.add("");
        values.add("");

        app             = (global_variables) getApplication();
        // Inicializa a lista.
        list            = findViewById(R.id.list);
        try
        {
            SharedPreferences preferences        = getSharedPreferences("User", Context.MODE_PRIVATE);
            // With no stored preference the fallback is METRIC, so imperial stays false.
            String            systemOfMeasurement= preferences.getString("systemOfMeasurement", "METRIC");
            if (systemOfMeasurement.equals("IMPERIAL"))
                imperial = true;
            else
                imperial = false;

            JSONArray         points           = app.getJsonData().getJSONArray("fftPoints");
            // getString throws if no axis was saved, so the catch runs and no list is shown.
            String            variable         = app.getJsonData().getString("fftVariable");
            String            text             = "";
            // Título da seção, definido pelo eixo
            String            title            = "";
            // An empty fftPoints array leaves only the blank pair and an empty title.
            for(int i = 0; i < (points.length()); i++)
            {
                JSONObject    point            = points.getJSONObject(i);
                // Converte de string para float a frequência!
                text                        = point.getString("frequency");
                Float         freq             = Float.parseFloat(text);
                // For example, a frequency of "12.34" is shown as "12.3 Hz".
                text                        = String.format("%.1f Hz", freq);
                labels.add(text);
                // Converte a amplitude de String para float!
                text                        = point.getString("amplitude");
                Float         amplitude        = Float.parseFloat(text);
                // Cria o título da seção da medida pelo eixo!
                if (variable.equals("axial"))
                    title = getString(R.string.showvalues_axial);
                // If the axis is none of the three known values, the title stays empty.
                if (variable.equals("radialx"))
                    title = getString(R.string.showvalues_radialx);
                if (variable.equals("radialy"))
                    title = getString(R.string.showvalues_radialy);

                // Tipo de medição, velocidade caso não venha definido!
                String    measurementType  = "velocity";
                // isNull is also true when the key is missing, so the velocity default applies.
                if(app.getJsonData().isNull("measurementType") == false)
                    measurementType    = app.getJsonData().getString("measurementType");

                // Caso seja velocidade, mm/s ou in/s, senão, apenas g.
                if(measurementType.equals("velocity"))
                {
                    // For example, an amplitude of 0.5 is shown as "0.500000 in/s", "0.50 mm/s" or
                    // "0.500 g", depending on unit system and measurement type.
                    if(imperial)
                        text = String.format("%.6f", amplitude) + " in/s";
                    else
                        text = String.format("%.2f", amplitude) + " mm/s";
                }
                else
                    text = String.format("%.3f", amplitude) + " g";
                values.add(text);
            }
            // Cria a tabela com os dados do objeto JSON.
            DataHistoryAdapter adapter    = new DataHistoryAdapter(this, labels, values, title);
            // This line is reached only if every point parsed, because any exception jumps past
            // it.
            list.setAdapter(adapter);
        }
        catch (Exception e)
        {
            // A malformed number from parseFloat also ends up here, along with any JSON error.
            app.reportError(this, e.toString());
            e.printStackTrace();
        }
    }
}
