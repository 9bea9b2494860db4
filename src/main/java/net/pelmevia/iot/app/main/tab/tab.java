package net.pelmevia.iot.app.main.tab;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.tab.dashboard.DashboardFragment;
import net.pelmevia.iot.app.main.tab.more.MoreFragment;

/**
 * Classe Java para a tela Tab com as funções da permitir rolar entre as telas diferentes, como Dashboard e More!
 */
public class tab extends AppCompatActivity {

    /**
     * Adapter personalizado que gerencia os conteúdos de cada fragmento separadamente!
     * As duas opções são o fragmento do dashboard em si e o fragmento do menu more.
     */
    private TabPagerAdapter  tabAdapter;

    /**
     * ViewPager permite rolar para os lados fazendo a troca de páginas para mudar de opção!
     */
    private ViewPager        viewPager;

    /**
     * Leaving this screen drops the Bluetooth session and always opens the connect screen, so
     * returning to the dashboard requires connecting again.
     */
    @Override
    public void onBackPressed() {
        global_variables     app    = (global_variables) getApplication();
        bluetooth            mBluetoothLeService = app.getBluetoothDevice();
        // Caso haja um dispositivo conectado, desconecta do bluetooth!
        if(mBluetoothLeService != null) {
            Log.e("TAB", "TAB back PRESSED");
            // Disconnect runs before closeGatt. The shared reference is cleared afterwards.
            mBluetoothLeService.disconnect();
            mBluetoothLeService.closeGatt();
            // Clearing the reference on the application object makes later calls to
            // getBluetoothDevice return null, so a second back press skips the disconnect.
            app.setBluetoothDevice(null);
        }

        // Volta para a tela de connect!
        Intent connect  = new Intent(this, connect.class);
        startActivity(connect);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Usa a tela "tab" no XML da aplicação!
        setContentView(R.layout.tab);

        // Pega o nome do dispositivo para adicionar no cabeçalho da tela de conteúdo!
        final String     name   = getIntent().getStringExtra("deviceName");

        // Seta o nome do dispositivo no título da toolbar!
        Toolbar          action = findViewById(R.id.toolbar);
        // name comes from the "deviceName" extra. It is null when the starting intent does not
        // carry it.
        action.setTitle(name);
        action.setTitleTextColor(getResources().getColor(R.color.font));
        action.setBackgroundColor(getResources().getColor(R.color.background));
        setSupportActionBar(action);

        // Carrega o botão de voltar na action bar!
        getSupportActionBar().setDisplayHomeAsUpEnabled (true);
        getSupportActionBar().setHomeButtonEnabled  (true);

        // Cria o adapter com todos os itens nas opções!
        tabAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // Cria um View pager para rolar horizontalmente a tela!
        viewPager = findViewById(R.id.container);
        // The tabs below take their titles from this adapter. Position 0 is the dashboard and
        // position 1 is the "more" page.
        viewPager.setAdapter(tabAdapter);

        // Liga as abas ao view pager para organizar cada uma das opções!
        TabLayout         tabs       = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);
    }

    /**
     * Gerencia o que fazer ao pressionar os botões na action bar do Android!
     *
     * @param item O item clicado!
     * @return 'Verdadeiro' se o item clicado for o botão de voltar, 'falso' para quando não!
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow takes the same path as the back key, including the Bluetooth
        // disconnect and the jump to the connect screen.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Other menu items are not handled here.
        return false;
    }

    // FRAGMENTOS

    /**
     * Gerenciador dos fragmentos dentro da aplicação, responsáveis por organizar com o View Pager
     * para rolar entre as telas diferentes!
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        /**
         * Cria o adapter para os fragmentos do Dashboard e do More.
         *
         * @param fm O gerenciador de fragmentos da aplicação!
         */
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        // # fragments!
        @Override
        public int getCount() {
            // Both switches below handle exactly positions 0 and 1. Keep them in step with this
            // value.
            return 2;
        }

        // Títulos das opções
        @Override
        public CharSequence getPageTitle(int position) {

            // Nomeia cada uma das páginas de cada fragmento presente para a tab layout montar o View pager!
            // - As opções temos as telas do Dashboard e More!
            switch(position)
            {
                case 0 :
                    // Title order must match the fragment order built in getItem, or a tab would be
                    // labelled with the wrong page.
                    return getString(R.string.tab_dashboard);
                case 1 :
                    return getString(R.string.tab_more);
            }

            // Any other position gets no title.
            return null;
        }

        // Coloca a aba correspondente a cada seleção!
        @Override
        public Fragment getItem(int position) {
            switch(position) {
                case 0 :
                    // A new fragment instance is built on every call. No instance is kept by this
                    // adapter.
                    return new DashboardFragment();
                case 1 :
                    return new MoreFragment();
            }

            return null;
        }
    }
}
