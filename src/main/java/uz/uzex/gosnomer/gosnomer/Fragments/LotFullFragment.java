/*
 * Inflates the full-lot screen and looks up its countdown view and its views for price, status,
 * region and contract. It then brings the floating action button in front of the other views. The
 * fragment instance is kept across configuration changes.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.iwgang.countdownview.CountdownView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import uz.uzex.gosnomer.gosnomer.R;

public class LotFullFragment extends Fragment  {
    private FloatingActionButton fab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, but onCreateView still inflates a fresh
        // layout each time it runs.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceStace) {
        View v2 = layoutInflater.inflate(R.layout.fragment_lot_full, container, false);

        CountdownView cv = (CountdownView) v2.findViewById(R.id.countview);
        TextView full_lot_blank1 = (TextView) v2.findViewById(R.id.lot_startprice);
        TextView full_lot_blank2 = (TextView) v2.findViewById(R.id.lot_nowprice);
        TextView full_lot_blank3 = (TextView) v2.findViewById(R.id.lot_nextprice);
        TextView full_lot_status = (TextView) v2.findViewById(R.id.lot_full_status);
        TextView full_lot_lot_region = (TextView) v2.findViewById(R.id.lot_full_lot_region);
        TextView full_bid_gdi = (TextView) v2.findViewById(R.id.bid_gdi);
        TextView fullTorgType = (TextView) v2.findViewById(R.id.lot_torg_type);
        TextView bidContractNumber = (TextView) v2.findViewById(R.id.bid_contract_number);

        fab = (FloatingActionButton) v2.findViewById(R.id.fab_my);
        // Raises the button above its sibling views so the lot details drawn later do not cover
        // it.
        fab.bringToFront();
       fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

       return v2;
    }
}
