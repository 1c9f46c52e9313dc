package com.melvilia.pokebao.rentmgr;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.PokebaoContracts;

/**
 * 我的地锁: 列出地锁及其状态, 添加地锁, 按状态进入托管、出租或预订页
 */
public class ParkingManager extends Activity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    private static final int LOADER_CARLOCKS = 0;

    private CarLocksListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.parkingmanager_bg));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.quicklogin_back);
        setContentView(R.layout.parkingmanager);

        ListView list = (ListView) findViewById(R.id.rent_list);
        View addRent = getLayoutInflater().inflate(R.layout.parkingmgr_addrentlayout, list, false);
        addRent.findViewById(R.id.add_rent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new AddRentFragment());
            }
        });
        list.addFooterView(addRent, null, false);
        mAdapter = new CarLocksListAdapter(this, R.layout.carlocks_listitem, null,
                new String[] { PokebaoContracts.COLUMNS_CARLOCKS.ADDRESS, PokebaoContracts.COLUMNS_CARLOCKS.STAT },
                new int[] { R.id.carlocks_item_addr, R.id.carlocks_item_stat });
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        getLoaderManager().initLoader(LOADER_CARLOCKS, null, this);
        getContentResolver().call(PokebaoContracts.CONTENT_URI, PokebaoContracts.METHOD.REFRESH_PARKINGLOCKS, null, null);
    }

    private void show(Fragment fragment) {
        getFragmentManager().beginTransaction().add(R.id.subpanel, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CarLocksStateHolder lock = (CarLocksStateHolder) view.getTag();
        switch (lock.mStat) {
            case PokebaoContracts.STAT_CARLOCKS.RENT:
                show(LessorStateFragment.newInstance(lock));
                break;
            case PokebaoContracts.STAT_CARLOCKS.RESERVED:
                show(LesseeStatFragment.newInstance(lock));
                break;
            default:
                show(ManageMandateFragment.newInstance(lock));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            } else {
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, PokebaoContracts.CarLocksInfo.CONTENT_URI,
                PokebaoContracts.CarLocksInfo.PROJECTIONS, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.swapCursor(null);
    }
}
