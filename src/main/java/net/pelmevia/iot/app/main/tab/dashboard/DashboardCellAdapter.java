package net.pelmevia.iot.app.main.tab.dashboard;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.pelmevia.iot.app.R;

/**
 * Adaptador para os elementos das medições em células dentro do dashboard
 */
public class DashboardCellAdapter extends ArrayAdapter<String> {

    /**
     * Atividade para encontrar todos os elementos da tela a serem inclusos nas células
     */
    private final Activity       activity;

    /**
     * labels also sets the item count through the superclass, so values and units must hold at
     * least as many entries. A shorter list raises an index error, which is caught and turns into
     * a null view.
     */
    private final List<String>   labels;
    private final List<String>   values;
    private final List<String>   units;

    /**
     * variant only matters when deviceType is "MCS001". Values 0, 1 and 2 share one layout, and
     * every other value uses the second layout.
     */
    private final int            variant;

    /**
     * This is compared with equals inside getView, so a null deviceType throws there and the cell
     * comes back null.
     */
    private final String         deviceType;

    /**
     * Cria a lista geral das células com as informações de acordo com o dispositivo que está conectado
     *
     * @param activity   Atividade para encontrar todos os elementos da tela a serem inclusos nas células
     * @param labels     Lista de String com as opções de título que serão exibidas em cada item
     * @param values     Lista de String com as opções de valores que serão exibidas em cada item
     * @param units      Lista de String com as opções de unidade de medida que serão exibidas em cada item
     * @param variant    Número com a variante do dispositivo para direcionar quais elementos devem aparecer na tela
     * @param deviceType String com o modelo do dispositivo para exibir os elêmentos de acordo com a versão/tipo recebido
     */
    public DashboardCellAdapter(Activity activity, List<String> labels, List<String> values, List<String> units, int variant, String deviceType) {
        super(activity, R.layout.dashboardcell, labels);
        this.activity   = activity;
        this.labels     = labels;
        this.values     = values;
        this.units      = units;
        this.variant    = variant;
        this.deviceType = deviceType;
    }

    /**
     * Row layout by position. MCS001 with variants 0–2 has headers at 0 and 6 and the button cell
     * at 5. Other MCS001 variants have headers at 0 and 7, a footer at 6 and the button cell at 5.
     * Every other device type has a header at 0, a footer at 9 and the button cell at 8. All
     * remaining positions are plain measurement cells.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Any exception is printed and getView returns null instead of a view.
        try
        {
            // Cria um inflador para cada View da célula!
            LayoutInflater inflater        = LayoutInflater.from(activity);
            // Cria uma View para cada tipo de célula, uma normal, uma para o cabeçalho e uma para o rodapé
            View           rowView         = inflater.inflate(R.layout.dashboardcell, null, true);
            // All three layouts are inflated on every call, whichever one is returned. The view
            // argument passed in is not reused.
            View           headerView      = inflater.inflate(R.layout.dashboardheader, null, true);
            View           footerView      = inflater.inflate(R.layout.measuresfooter, null, true);

            // Adiciona os dados de cada item das células ao exibir na tela!
            if (deviceType.equals("MCS001")){
                // Dashboard mensurável da variante 1!
                if (variant == 0 || variant == 1 || variant == 2){
                    // Adiciona o nome da seção no cabeçalho
                    if(position == 0 || position == 6) {
                        TextView titleView;
                        titleView = headerView.findViewById(R.id.titleLabel);
                        // Header cells show only the label. Values and units at this position are
                        // not read.
                        titleView.setText(labels.get(position));
                        return headerView;
                    }
                    if(position == 5) {
                        TextView titleView;
                        TextView valueView;
                        TextView unitView;
                        ImageView imageView;
                        titleView = rowView.findViewById(R.id.title);
                        valueView = rowView.findViewById(R.id.value);
                        imageView = rowView.findViewById(R.id.image);
                        unitView  = rowView.findViewById(R.id.unit);
                        titleView.setText(labels.get(position));
                        valueView.setText(values.get(position));
                        // Position 5 differs from the plain cell only in the cellboxbtn image.
                        imageView.setImageResource(R.drawable.cellboxbtn);
                        unitView.setText(units.get(position));
                        return rowView;
                    }
                    TextView titleView;
                    TextView valueView;
                    TextView unitView;
                    ImageView imageView;
                    titleView = rowView.findViewById(R.id.title);
                    valueView = rowView.findViewById(R.id.value);
                    imageView = rowView.findViewById(R.id.image);
                    unitView  = rowView.findViewById(R.id.unit);
                    titleView.setText(labels.get(position));
                    valueView.setText(values.get(position));
                    imageView.setImageResource(R.drawable.cellbox);
                    unitView.setText(units.get(position));
                    return rowView;
                }
                // Dashboard mensurável da variante 2!
                else {
                    // Adiciona o nome da seção no cabeçalho
                    if(position == 0 || position == 7) {
                        TextView titleView;
                        titleView = headerView.findViewById(R.id.titleLabel);
                        titleView.setText(labels.get(position));
                        return headerView;
                    }
                    // Adiciona o nome da seção no rodapé
                    if(position == 6) {
                        TextView titleView;
                        titleView = footerView.findViewById(R.id.textLabel);
                        // The footer shows the label in textLabel. Value and unit at this position
                        // are ignored.
                        titleView.setText(labels.get(position));
                        return footerView;
                    }
                    if(position == 5) {
                        TextView titleView;
                        TextView valueView;
                        TextView unitView;
                        ImageView imageView;
                        titleView = rowView.findViewById(R.id.title);
                        valueView = rowView.findViewById(R.id.value);
                        imageView = rowView.findViewById(R.id.image);
                        unitView  = rowView.findViewById(R.id.unit);
                        titleView.setText(labels.get(position));
                        valueView.setText(values.get(position));
                        imageView.setImageResource(R.drawable.cellboxbtn);
                        unitView.setText(units.get(position));
                        return rowView;
                    }
                    TextView titleView;
                    TextView valueView;
                    TextView unitView;
                    ImageView imageView;
                    titleView = rowView.findViewById(R.id.title);
                    valueView = rowView.findViewById(R.id.value);
                    imageView = rowView.findViewById(R.id.image);
                    unitView  = rowView.findViewById(R.id.unit);
                    titleView.setText(labels.get(position));
                    valueView.setText(values.get(position));
                    imageView.setImageResource(R.drawable.cellbox);
                    unitView.setText(units.get(position));
                    return rowView;
                }

            }else {
                // Adiciona o nome da seção no cabeçalho
                if(position == 0) {
                    TextView titleView;
                    titleView = headerView.findViewById(R.id.titleLabel);
                    titleView.setText(labels.get(position));
                    return headerView;
                }
                // Adiciona o nome da seção no rodapé
                if(position == 9) {
                    TextView titleView;
                    titleView = footerView.findViewById(R.id.textLabel);
                    titleView.setText(labels.get(position));
                    return footerView;
                }
                if(position == 8){
                    TextView titleView;
                    TextView valueView;
                    TextView unitView;
                    ImageView imageView;
                    titleView = rowView.findViewById(R.id.title);
                    valueView = rowView.findViewById(R.id.value);
                    imageView = rowView.findViewById(R.id.image);
                    unitView  = rowView.findViewById(R.id.unit);
                    titleView.setText(labels.get(position));
                    valueView.setText(values.get(position));
                    // For the other device types the button cell sits at position 8, just before
                    // the footer at 9.
                    imageView.setImageResource(R.drawable.cellboxbtn);
                    unitView.setText(units.get(position));
                    return rowView;
                }
                TextView titleView;
                TextView valueView;
                TextView unitView;
                ImageView imageView;
                titleView = rowView.findViewById(R.id.title);
                valueView = rowView.findViewById(R.id.value);
                imageView = rowView.findViewById(R.id.image);
                unitView  = rowView.findViewById(R.id.unit);
                titleView.setText(labels.get(position));
                valueView.setText(values.get(position));
                imageView.setImageResource(R.drawable.cellbox);
                unitView.setText(units.get(position));
                return rowView;
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
