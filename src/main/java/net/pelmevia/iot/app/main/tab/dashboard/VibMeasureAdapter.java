package net.pelmevia.iot.app.main.tab.dashboard;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import net.pelmevia.iot.app.R;

/**
 * Adaptador para as medições de vibração
 */
public class VibMeasureAdapter extends ArrayAdapter<String> {

    /**
     * Atividade para pegar todos os elementos da tela
     */
    private final Activity          activity;

    private final List<String>      labels;
    private final List<String>      values;
    private final List<String>      units;
    /**
     * measureType is only read when showMaximum is false. Values 0, 1 and 2 give one maximum cell
     * followed by title/description cells. Any other value adds plain rows at positions 1 and 2.
     */
    private final int               measureType;

    /**
     * When this is true, measureType is ignored. Position 0 is the maximum cell, 1 is a plain row,
     * and the rest are title/description cells.
     */
    private final boolean           showMaximum;


    /**
     * Cria a lista com as células dos dados de vibração
     *
     * @param activity    Atividade para pegar todos os elementos da tela
     * @param labels      Lista de String com as opções de título que serão exibidas em cada item
     * @param values      Lista de String com as opções de valores que serão exibidas em cada item
     * @param units       Lista de String com as opções de unidade de medida que serão exibidas em cada item
     * @param measureType Inteiro que define qual tipo de medição está sendo usada para a lista
     * @param showMaximum Boolean para saber se está sendo exibido ou não o valor máximo
     */
    public VibMeasureAdapter(Activity activity, List<String> labels, List<String> values, List<String> units,int measureType, boolean showMaximum) {
        super(activity, R.layout.dashboardcell, labels);
        this.activity    = activity;
        this.labels      = labels;
        this.values      = values;
        this.units       = units;
        this.measureType = measureType;
        this.showMaximum = showMaximum;
    }

    /**
     * There is no try/catch here, so a values or units list shorter than labels throws out of
     * getView. Every list is indexed by position.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater         inflater      = LayoutInflater.from(activity);
        View           rowView       = inflater.inflate(R.layout.dashboardcell, null, true);
        View           header        = inflater.inflate(R.layout.vibmeasurecell3, null, true);
        // Three layouts are inflated on every call, whichever one is returned.
        View           header_green  = inflater.inflate(R.layout.vibmeasurecell, null, true);

        // Escolha do item da lista a ser exibido!
        if (showMaximum) {

            // Medição para toda a tela com o valor de máximo!
            if ( position == 0 ) {
                TextView maximum_title;
                TextView maximum_value;
                TextView maximum_desc;
                maximum_title = header_green.findViewById(R.id.maximumLabel);
                maximum_value = header_green.findViewById(R.id.maximumValue);
                maximum_desc  = header_green.findViewById(R.id.maximumUpdate);
                maximum_title.setText(labels.get(position));
                maximum_value.setText(values.get(position));
                // The units entry at this position fills maximumUpdate, so it holds descriptive
                // text rather than a unit.
                maximum_desc.setText (units.get(position));
                return header_green;
            }

            // Medição para toda a tela com separador!
            if ( position == 1 ) {
                TextView title;
                TextView value;
                TextView unit;
                title = rowView.findViewById(R.id.title);
                value = rowView.findViewById(R.id.value);
                unit  = rowView.findViewById(R.id.unit);
                title.setText(labels.get(position));
                value.setText(values.get(position));
                unit.setText (units.get(position));
                return rowView;
            }
        }else {

            // Tipos de medição 0, 1 e 2!
            if (measureType == 0 || measureType == 1 || measureType == 2) {

                // Medição para toda a tela
                if ( position == 0 ) {
                    TextView maximum_title;
                    TextView maximum_value;
                    TextView maximum_desc;
                    maximum_title = header_green.findViewById(R.id.maximumLabel);
                    maximum_value = header_green.findViewById(R.id.maximumValue);
                    maximum_desc = header_green.findViewById(R.id.maximumUpdate);
                    maximum_title.setText(labels.get(position));
                    maximum_value.setText(values.get(position));
                    maximum_desc.setText (units.get(position));
                    return header_green;
                }
            }
            // Demais tipos de medição!
            else {

                // Medição para toda a tela
                if ( position == 0 ) {
                    TextView maximum_title;
                    TextView maximum_value;
                    TextView maximum_desc;
                    maximum_title = header_green.findViewById(R.id.maximumLabel);
                    maximum_value = header_green.findViewById(R.id.maximumValue);
                    maximum_desc = header_green.findViewById(R.id.maximumUpdate);
                    maximum_title.setText(labels.get(position));
                    maximum_value.setText(values.get(position));
                    maximum_desc.setText (units.get(position));
                    return header_green;
                }

                // Medições da seção de magnitude e frequência
                if ( position == 1 || position == 2) {
                    TextView title;
                    TextView value;
                    TextView unit;
                    title = rowView.findViewById(R.id.title);
                    value = rowView.findViewById(R.id.value);
                    unit  = rowView.findViewById(R.id.unit);
                    title.setText(labels.get(position));
                    value.setText(values.get(position));
                    unit.setText (units.get(position));
                    return rowView;
                }
            }
        }

        // Demais itens usam a célula com título e descrição
        TextView title;
        TextView desc;

        title = header.findViewById(R.id.title);
        desc  = header.findViewById(R.id.desc);
        title.setText(labels.get(position));
        desc.setText (values.get(position));

        return header;
    }
}
