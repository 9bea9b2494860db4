package net.pelmevia.iot.app.main.tab.dashboard;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.main.InstantMeasure.InstantMeasure;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.settings.MeasureUnitAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe Java para a tela de seleção de eixos dentro das medições
 */
public class vibselectaxis extends AppCompatActivity {
    ListView                            list;
    global_variables                    app;

    // Guarda os dados do dispositivo MFM, caso seja MFM, para quando preencher a seção das opções, só preencher com eixos existentes!
    JSONObject                          mfmDevice;

    /**
     * Turns an axis type from the MFM configuration into its localized label. Any unlisted type
     * gives an empty string.
     */
    public String axisLabel(String axisType) {
        int resource;
        switch (axisType) {
            case "axial"       : resource = R.string.second_gen_axis_axial; break;
            case "tangential"  : resource = R.string.second_gen_axis_tangencial; break;
            case "radial"      : resource = R.string.second_gen_axis_radial; break;
            case "horizontal"  : resource = R.string.second_gen_axis_horizontal; break;
            case "vertical"    : resource = R.string.second_gen_axis_vertical; break;
            default            : return "";
        }

        return getString(resource);
    }

    @Override
    public void onBackPressed() {
        // The target screen depends on deviceType. "MCS005" goes to gearbox_vibmeasure, "MCS006"
        // and "MCS007" go to InstantMeasure, and everything else goes to vibmeasure. If deviceType
        // is missing, the exception is printed and no screen is started.
        try {
            Intent general;
            // Volta para a tela de medição de acordo com o tipo do dispositivo!
            if (app.
                    getJsonData().
                    getString("deviceType").equals("MCS005")
            )       general = new Intent(this, gearbox_vibmeasure.class);
            else if(app.
                    getJsonData().
                    getString("deviceType").equals("MCS006")
                    || app.
                    getJsonData().
                    getString("deviceType").equals("MCS007"))
                    general = new Intent(this, InstantMeasure.class);
            else            general = new Intent(this, vibmeasure.class);
            startActivity(general);
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Usa a tela de opções de eixos para a análise.
        setContentView(R.layout.vibselectaxis);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        String hex                    = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        // Seta o título da action bar!
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hex + "  face=\"Times New Roman\">" + "" + "</font>"));
        app             = (global_variables) getApplication();
        // Inicializa a lista.
        list            = findViewById(R.id.list);
        // Adiciona o método ao clicar na opção.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            /**
             * Método para definir as opções quando o próprio usuário clica.
             *
             * @param parent Variável usada para a interação com a lista.
             * @param item   Área que o usuário tocará.
             */
            @Override
            public void onItemClick(AdapterView<?> parent, final View item, int position, long id) {
                // Row 0 shows the vibmeasure_axis heading, so taps on it are ignored.
                if(position != 0) {
                    try
                    {
                        // There are four entries, one per row including the heading, so the list
                        // index equals the tapped position.
                        List<Integer>          units = new ArrayList<Integer>();
                        units.add(0);
                        units.add(0);
                        units.add(0);
                        units.add(0);

                        String[] names;
                        // Analisa se o que está sendo usado é MFM, se for, cria a lista de nomes a partir de quais eixos estão funcionando!
                        if (app.
                                getJsonData().
                                has("mfmDevice")
                        )   {
                            // For MFM devices, rows 1 to 3 take their labels from the first
                            // element of conf_AxisX, conf_AxisZ and conf_AxisY, in that order. A
                            // missing tag throws, and the tap ends after the stack trace without
                            // saving anything.
                            mfmDevice = app.
                                    getJsonData().
                                    getJSONObject("mfmDevice");
                            names     = new String[] { getString(R.string.vibmeasure_axis), axisLabel(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisX").getString(0)), axisLabel(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisZ").getString(0)), axisLabel(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisY").getString(0))};
                        } else {
                            names     = new String[] { getString(R.string.vibmeasure_axis), getString(R.string.second_gen_axis_axial), getString(R.string.second_gen_radial_x), getString(R.string.second_gen_radial_y)};

                        }

                        // Cria o ícone de selecionado na opção escolhida!
                        units.set(position, 2131165305);
                        // The stored value depends only on the row: 1 gives "axial", 2 gives
                        // "radialx" and 3 gives "radialy". This also holds for MFM devices, where
                        // row 2 is labelled from conf_AxisZ.
                        if(position == 1)
                            app.putString("fftVariable", "axial");
                        if(position == 2)
                            app.putString("fftVariable", "radialx");
                        if(position == 3)
                            app.putString("fftVariable", "radialy");
                        // Cria o visual da lista de eixos.
                        MeasureUnitAdapter adapter = new MeasureUnitAdapter(vibselectaxis.this, names, units);
                        list.setAdapter(adapter);
                        // After saving the choice, the screen leaves at once for the measurement
                        // screen picked by deviceType.
                        onBackPressed();
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }
        });
    }

    /**
     * Gerencia o que fazer ao pressionar os botões na action bar do Android.
     *
     * @param item O item clicado.
     * @return 'Verdadeiro' se o item clicado for o botão de voltar, 'falso' para quando não.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Monta a lista de eixos!
        try {
            String[] names;
            if (app.
                    getJsonData().
                    has("mfmDevice")
            )   {
                // Labels must be built exactly as in the click handler, since both rely on the
                // same row positions.
                mfmDevice = app.
                        getJsonData().
                        getJSONObject("mfmDevice");
                names     = new String[] { getString(R.string.vibmeasure_axis), axisLabel(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisX").getString(0)), axisLabel(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisZ").getString(0)), axisLabel(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisY").getString(0))};

            } else {
                names  = new String[] { getString(R.string.vibmeasure_axis), getString(R.string.second_gen_axis_axial), getString(R.string.second_gen_radial_x), getString(R.string.second_gen_radial_y)};
            }
            // If no axis was saved yet, fftVariable is empty and no row is marked.
            String   fftVariable     = app.getJsonData().optString("fftVariable");
            // Pega os ícones dos itens da lista.
            List<Integer> units = new ArrayList<Integer>();
            // Caso seja o eixo axial!
            if(fftVariable.equals("axial"))
            {
                // Each branch adds four entries to match the four names. Any other fftVariable
                // marks no row.
                units.add(0);
                units.add(2131165305);
                units.add(0);
                units.add(0);
            }
            // Senão, caso seja o eixo radial X!
            else if(fftVariable.equals("radialx"))
            {
                units.add(0);
                units.add(0);
                units.add(2131165305);
                units.add(0);
            }
            // Senão, caso seja o eixo radial Y!
            else if(fftVariable.equals("radialy")) {
                units.add(0);
                units.add(0);
                units.add(0);
                units.add(2131165305);
            }
            else {
                units.add(0);
                units.add(0);
                units.add(0);
                units.add(0);
            }
            MeasureUnitAdapter adapter = new MeasureUnitAdapter(this, names, units);
            list.setAdapter(adapter);
        } catch (JSONException e) { e.printStackTrace(); }
    }
}
