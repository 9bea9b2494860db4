package net.pelmevia.iot.app.main.tab.dashboard;

import android.content.Intent;
import android.graphics.Color;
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
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.settings.MeasureUnitAdapter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tela com a lista de opções de faixa de frequência para a medição nas caixas redutoras
 */
public class gearbox_choose_scale extends AppCompatActivity {
    /**
     * Lista dos nomes das opções.
     */
    ListView                                list;

    /**
     * Variável para os valores no aplicativo.
     */
    global_variables                        app;

    /**
     * Back opens gearbox_vibmeasure as a new screen instead of returning to whatever came before.
     */
    @Override
    public void onBackPressed() {
        // Volta para a tela de medição de vibração das caixas redutoras!
        Intent general  = new Intent(this, gearbox_vibmeasure.class);
        startActivity(general);
        finish();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Usa a tela de escolha da faixa de frequência no XML da aplicação.
        setContentView(R.layout.gearbox_choose_scale);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#F0F0F0")));

        // Seta o título da action bar..
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#595959" + "  face=\"Times New Roman\">" + getString(R.string.gearbox_measuring_axis)+ "</font>"));

        // app holds the JSON settings that onResume reads and the click handler writes.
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
                // Row 0 has an empty name and acts as a placeholder, so taps on it are ignored.
                if(position != 0) {
                    // There is one icon entry per row, including row 0, so the list index equals
                    // the tapped position.
                    List<Integer>               unit = new ArrayList<Integer>();
                    unit.add(0);
                    unit.add(0);
                    unit.add(0);

                    String[] names   = new String[] { "", getString(R.string.gearbox_high_frequencies), getString(R.string.gearbox_low_frequencies)};
                    // Cria o ícone de selecionado na opção escolhida!
                    unit.set(position, 2131165305);
                    try
                    {
                        // Positions 1 and 2 store "high" and "low" under "measureAxis". onResume
                        // checks for those same strings to restore the marker.
                        if (position == 1) {
                            app.putString("measureAxis","high");
                        }
                        if (position == 2) {
                            app.putString("measureAxis","low");
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    // The adapter is rebuilt on every tap so the marker moves to the new row.
                    MeasureUnitAdapter adapter = new MeasureUnitAdapter(gearbox_choose_scale.this, names, unit);
                    list.setAdapter(adapter);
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
        // Nomes das opções da lista.
        String[] names   = new String[] { "", getString(R.string.gearbox_high_frequencies), getString(R.string.gearbox_low_frequencies)};
        try {
            // Pega a faixa de frequência salva!
            JSONObject jsonData = app.getJsonData();
            // getString throws if "measureAxis" was never saved. The exception is only printed,
            // and the list is left without an adapter.
            String measureAxis     = jsonData.getString("measureAxis");

            // Pega os ícones dos itens da lista!
            List<Integer>     unit = new ArrayList<Integer>();

            // Caso seja alta frequência, seta o ícone nela...
            if(measureAxis.equals("high"))
            {
                // Each branch adds three entries to match the three names. If measureAxis is
                // neither "high" nor "low", the icon list stays empty while names still has three
                // rows.
                unit.add(0);
                unit.add(2131165305);
                unit.add(0);
            }
            // Senão, caso seja baixa frequência, seta o ícone nela!
            else if(measureAxis.equals("low"))
            {
                unit.add(0);
                unit.add(0);
                unit.add(2131165305);
            }
            MeasureUnitAdapter adapter = new MeasureUnitAdapter(this, names, unit);
            list.setAdapter(adapter);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }
}
