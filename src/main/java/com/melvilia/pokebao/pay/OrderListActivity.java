/*
 * Hosts the order list and its detail fragments, and styles the action bar by the type of fragment
 * attached. The up arrow walks back through the fragment back stack before closing the activity.
 */
package com.melvilia.pokebao.pay;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.MenuItem;

import com.melvilia.pokebao.R;

public class OrderListActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getActionBar();
        actionBar.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.orderlist_ab_bg));
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The home icon stays hidden while the up arrow shows a custom back drawable.
        actionBar.setHomeAsUpIndicator(R.drawable.quicklogin_back);

        setContentView(R.layout.activity_order);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
        case android.R.id.home:
        {
            // Pops one fragment per press, for example from details back to the list; with an
            // empty stack the activity finishes.
            if(getFragmentManager().getBackStackEntryCount() > 0)
                getFragmentManager().popBackStack();
            else
                finish();
            break;
        }
            
        default:
            return super.onOptionsItemSelected(item);
        }
        
        return true;
    }

    @Override
    public void onAttachFragment(Fragment fragment) 
    {
        super.onAttachFragment(fragment);

        ActionBar actionBar = getActionBar();
        // Any attached fragment that is not an OrderListFragment gets the details background.
        if(fragment instanceof OrderListFragment)
        {
            actionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.orderlist_ab_bg));
        }
        else
        {
            actionBar.setBackgroundDrawable(getResources().getDrawable(
                    R.drawable.orderdetails_bg));
        }
    }
}
