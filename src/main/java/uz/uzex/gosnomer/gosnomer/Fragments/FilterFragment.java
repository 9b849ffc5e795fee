/*
 * Dialog that builds a lot-search filter from one of two number-entry layouts, chosen with a
 * switch, together with region and district picks from expandable lists. It then gives the
 * resulting URL to the host activity. On creation it starts LoadFilterTask, and the lists are
 * built and the saved pp fields restored only once that task has filled options. Picking a region
 * writes its code into both region inputs and rebuilds the district list for that region alone.
 * Search turns the fields into query parts through buildQuery, which also saves the pp fields,
 * then passes the URL to the FilterListener, stores it and closes the dialog.
 */
package uz.uzex.gosnomer.gosnomer.Fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import carbon.widget.Button;
import carbon.widget.ExpandableRecyclerView;

import java.util.ArrayList;
import java.util.List;

import uz.uzex.gosnomer.gosnomer.Domain.Filter.ExpandableDistAdapter;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.ExpandableFruitAdapter;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.District;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.FilterData;
import uz.uzex.gosnomer.gosnomer.Domain.Filter.Region;
import uz.uzex.gosnomer.gosnomer.R;
import uz.uzex.gosnomer.gosnomer.Service.UzexApiClient;
import uz.uzex.gosnomer.gosnomer.Service.AppSession;
import uz.uzex.gosnomer.gosnomer.Service.RegionCodes;
import uz.uzex.gosnomer.gosnomer.model.OwnerInfo;

public class FilterFragment extends DialogFragment implements ExpandableFruitAdapter.DistrictSelectListener, ExpandableDistAdapter.RegionSelectListener {

    private AppSession session;

    private EditText regionNpInput, regionPpInput, firstCiphNp, firstSymbNp, firstSymPp, ciphPp, secondSymPp;

    private ArrayAdapter<Region> regionSpinnerAdapter;
    private ExpandableRecyclerView districtList;
    private Region selectedRegion;
    private ExpandableRecyclerView regionList;
    private ExpandableFruitAdapter districtAdapter;
    private District selectedDistrict;
    private Button searchButton;
    private Button clearButton;

    private ExpandableDistAdapter regionAdapter;
    /**
     * Null until LoadFilterTask finishes. setupLists and loadRegions read it, so they must not run
     * before that.
     */
    private FilterData options;

    private SwitchCompat currencySwitch;
    private LinearLayout headerPp, headerNp;

    /**
     * Set from the host activity in onAttach and cleared in onDetach.
     */
    private FilterListener listener;

    private ProgressBar progressBar;

    /**
     * A typed region code in the input for the active mode wins over the list selection, but only
     * when it has at least two characters. For example, with the switch on, "01" in regionPpInput
     * and nothing else typed, the result is the parsed RegionIDs part followed by "&typeid=2". In
     * pp mode typeid comes before chars, and in np mode chars comes first. A chars part is added
     * only when the mode's fields hold any text.
     */
    private List<String> buildQuery(){
        List<String> query = new ArrayList<>();

        if (currencySwitch.isChecked() && regionPpInput.length() > 1) {
            query.add("&RegionIDs=" + RegionCodes.parseRegionCode(regionPpInput.getText().toString()));
        } else if(!currencySwitch.isChecked() && regionNpInput.length() > 1) {
            query.add("&RegionIDs=" + RegionCodes.parseRegionCode(regionNpInput.getText().toString()));
        } else if(selectedRegion != null) {
            query.add("&RegionIDs=" + selectedRegion.getId());
        }

        if(selectedDistrict != null) {
            query.add("&DistrictsIDs=" + selectedDistrict.getId());
        }

        if (currencySwitch.isChecked()) {
            query.add("&typeid=2");

            if((firstSymPp.getText().toString() + ciphPp.getText() + secondSymPp.getText()).length() > 0) {
                query.add("&chars=" + buildPpChars());
            }
        } else {
            if((firstCiphNp.getText().toString() + firstSymbNp.getText()).length() > 0) {
                query.add("&chars=" + buildNpChars());
            }

            query.add("&typeid=1");
        }


        // Calling this here means every search also stores the pp fields in the session, but only
        // when the switch is on.
        saveToSession();

        return query;
    }

    /**
     * Attaches to each region in options the districts that have its id, so the returned list is
     * the same list options holds, now with districts filled in.
     */
    private List<Region> loadRegions() {
        List<Region> regions = options.getRegions();
        for (Region r : regions) {
            r.setDistricts(options.getDistrictsByRegion(r.getId()));
        }

        return regions;
    }

    public static FilterFragment newInstance() {
        return new FilterFragment();
    }

    private void setupLists() {
        // Placeholder entry with id -1 placed ahead of the real regions in the spinner adapter.
        Region tmp = new Region();
        tmp.setId(-1);
        tmp.setName("Выберите...");

        List<Region> regions = new ArrayList<>();

        regions.add(tmp);
        regions.add(tmp);
        regions.addAll(options.getRegions());

        regionSpinnerAdapter = new ArrayAdapter<Region>(getContext(),
                android.R.layout.simple_spinner_item, regions);

        regionSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        List<Region> regList = new ArrayList<>();
        // The district list starts with the first loaded region's districts, so options must hold
        // at least one region.
        regList.add(loadRegions().get(0));
        districtAdapter = new ExpandableFruitAdapter(regList, this);
        districtList.setAdapter(districtAdapter);

        regionAdapter = new ExpandableDistAdapter(options, this);
        regionList.setAdapter(regionAdapter);
    }

    // Builds a six-character mask from the np fields, padding missing positions with '_'
    public String buildNpChars() {
        // The three leading characters are not uppercased unless the field already has three or
        // more characters. For example, "01" and "a" give "01_A__". Text longer than three
        // characters is appended whole, which makes the mask longer than six.
        StringBuilder s = new StringBuilder();
        if (firstCiphNp.getText().length() < 1) {
            s.append("___");
        } else if (firstCiphNp.getText().length() < 2) {
            s.append(firstCiphNp.getText().toString()).append("__");
        } else if (firstCiphNp.getText().length() < 3) {
            s.append(firstCiphNp.getText().toString()).append("_");
        } else {
            s.append(firstCiphNp.getText().toString().toUpperCase());
        }

        if (firstSymbNp.getText().length() < 1) {
            s.append("___");
        } else if (firstSymbNp.getText().length() < 2) {
            s.append(firstSymbNp.getText().toString().toUpperCase()).append("__");
        } else if (firstSymbNp.getText().length() < 3) {
            s.append(firstSymbNp.getText().toString().toUpperCase()).append("_");
        } else {
            s.append(firstSymbNp.getText().toString().toUpperCase());
        }

        return  s.toString();    }

    @Override
    public void onDistrictSelected(District d) {
        districtAdapter.collapse(0);
        selectedDistrict = d;
    }

    @Override
    public void onRegionSelected(Region region) {
        // The code is written into both region inputs. buildQuery checks typed codes before
        // selectedRegion, so this written code is what gets sent whenever it is longer than one
        // character.
        regionPpInput.setText(RegionCodes.regionCodeOf(region));
        regionNpInput.setText(RegionCodes.regionCodeOf(region));
        selectedRegion = region;
        // A district picked under the earlier region no longer belongs to the query.
        selectedDistrict = null;
        regionAdapter.collapse(0);
        List<Region> regList = new ArrayList<>();
        regList.add(region);
        // The district list is rebuilt to show just the chosen region's districts, which drops
        // any earlier district list.
        districtAdapter = new ExpandableFruitAdapter(regList, this);
        districtList.setAdapter(districtAdapter);
        districtList.setVisibility(View.VISIBLE);


    }

    // Builds a six-character mask from the pp fields, padding missing positions with '_'
    public String buildPpChars() {
        // The layout is one letter, three digits, then two letters. For example, "a", "12" and ""
        // give "A12___". Any field longer than its slot is appended whole.
        StringBuilder s = new StringBuilder();
        if(firstSymPp.getText().length() < 1){
            s.append("_");
        } else {
            s.append(firstSymPp.getText().toString().toUpperCase());
        }

        if(ciphPp.getText().length() < 1){
            s.append("___");
        } else if(ciphPp.getText().length() < 2){
            s.append(ciphPp.getText().toString()).append("__");
        } else if (ciphPp.getText().length() < 3) {
            s.append(ciphPp.getText().toString()).append("_");
        } else {
            s.append(ciphPp.getText().toString().toUpperCase());
        }

        if(secondSymPp.getText().length() < 1){
            s.append("__");
        } else if(secondSymPp.getText().length() < 2){
            s.append(secondSymPp.getText().toString().toUpperCase()).append("_");
        } else {
            s.append(secondSymPp.getText().toString().toUpperCase());
        }
        return s.toString();
    }

    /**
     * Only the pp fields are restored, which matches saveToSession. Nothing happens when the
     * session holds no saved filter.
     */
    public void fillFromSession() {
        OwnerInfo info = session.getFilter();
        if(info != null) {
            regionPpInput.setText(info.getRegion());
            firstSymPp.setText(info.getFirstLetter());
            ciphPp.setText(info.getDigits());
            secondSymPp.setText(info.getLastLetters());
        }
    }

    /**
     * Nothing is saved while the switch is off, so the np fields never reach the session.
     */
    public void saveToSession() {
        if(currencySwitch.isChecked()) {
            OwnerInfo info = new OwnerInfo();
            info.setRegion(regionPpInput.getText().toString());
            info.setFirstLetter(firstSymPp.getText().toString());
            info.setDigits(ciphPp.getText().toString());
            info.setLastLetters(secondSymPp.getText().toString());

            session.setFilter(info);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity has to implement FilterListener, or this cast throws a
        // ClassCastException when the fragment is attached.
        listener = (FilterListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_filter, container, false);

        session = AppSession.getInstance(getContext());
        session = AppSession.getInstance(getContext());

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        searchButton = (Button) rootView.findViewById(R.id.buttonSearch);
        clearButton = (Button) rootView.findViewById(R.id.buttonClear);

        regionNpInput = (EditText) rootView.findViewById(R.id.number_region_np);
        firstCiphNp = (EditText) rootView.findViewById(R.id.number_first_ciph_np);
        firstSymbNp = (EditText) rootView.findViewById(R.id.number_first_symb_np);

        regionPpInput = (EditText) rootView.findViewById(R.id.number_regionPp);
        firstSymPp = (EditText) rootView.findViewById(R.id.number_first_sym_pp);
        ciphPp = (EditText) rootView.findViewById(R.id.number_ciph_pp);
        secondSymPp = (EditText) rootView.findViewById(R.id.number_second_sym_pp);


        districtList = (ExpandableRecyclerView) rootView.findViewById(R.id.recyclerView);
        districtList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // The district list stays hidden until a region is picked in onRegionSelected.
        districtList.setVisibility(View.GONE);

        regionList = (ExpandableRecyclerView) rootView.findViewById(R.id.recyclerViewDist);
        regionList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        currencySwitch = (SwitchCompat) rootView.findViewById(R.id.switch_currency);
        headerPp = (LinearLayout) rootView.findViewById(R.id.linear_header_pp);
        headerNp = (LinearLayout) rootView.findViewById(R.id.linear_header_np);

        // The switch is checked before its listener is registered, so the pp layout is made
        // visible here directly instead of through the listener.
        currencySwitch.setChecked(true);
        headerPp.setVisibility(View.VISIBLE);
        headerNp.setVisibility(View.GONE);

        searchButton = (Button) rootView.findViewById(R.id.buttonSearch);

        currencySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean checked) {
                if(checked){
                    headerNp.setVisibility(View.GONE);
                    headerPp.setVisibility(View.VISIBLE);
                } else {
                    headerNp.setVisibility(View.VISIBLE);
                    headerPp.setVisibility(View.GONE);
                }
            }
        });

        // Each of the watchers below moves focus to the next field once the current one reaches
        // its full length: 2 for a region, 3 for digits, 1 for the first pp letter.
        regionNpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (regionNpInput.getText().toString().length() == 2){
                    firstCiphNp.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        firstCiphNp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (firstCiphNp.getText().toString().length() == 3){
                    firstSymbNp.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        regionPpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (regionPpInput.getText().toString().length() == 2){
                    firstSymPp.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        firstSymPp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (firstSymPp.getText().toString().length() == 1){
                    ciphPp.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        ciphPp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (ciphPp.getText().toString().length() == 3){
                    secondSymPp.requestFocus();
                }
            }
            @Override
            public void afterTextChanged(Editable s) { }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This client is built from the device id alone, with no token, and is used only
                // to turn the query parts into a lot-list URL.
                UzexApiClient client = new UzexApiClient(session.getDeviceId());

                String url = client.appendToLotListUrl(buildQuery());
                // The listener gets the URL before it is stored and the dialog closes. listener is
                // null after onDetach.
                listener.onFilterApplied(url);

                uz.uzex.gosnomer.gosnomer.Service.SessionPrefs.setLastFilterUrl(getContext(), url);

                dismiss();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the four pp inputs. The np inputs and the chosen region and district
                // are left as they are.
                regionPpInput.setText("");
                firstSymPp.setText("");
                ciphPp.setText("");
                secondSymPp.setText("");
            }
        });

        // Started on every view creation, so the region data is fetched again each time the dialog
        // is shown.
        new LoadFilterTask().execute();
        return rootView;
    }

    private class LoadFilterTask extends AsyncTask<Integer, Integer, FilterData> {
        @Override
        protected FilterData doInBackground(Integer... positions) {
            // The filter request uses the session's token and device id, so the session must
            // already be set in onCreateView.
            UzexApiClient client = new UzexApiClient(session.getUserProfile().getToken(), session.getDeviceId());

            return client.loadFilterParams(getContext());
        }

        @Override
        public void onProgressUpdate(Integer... progress) { }

        @Override
        protected void onPreExecute() {
            if(progressBar != null){
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPostExecute(FilterData data) {
            options = data;

            // Restoring runs whether or not the fragment is still added, using the input views
            // kept from onCreateView.
            fillFromSession();

            // The lists are built only while the fragment is attached, because setupLists needs a
            // Context for its adapter.
            if (isAdded()) {
                setupLists();
            }

            if (progressBar == null) {
                return;
            }
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        getDialog().getWindow().getAttributes();
        super.onResume();
    }

    /**
     * Implemented by the host activity. It receives the full lot-list URL built from the filter,
     * not only the query parts.
     */
    public interface FilterListener {
        void onFilterApplied(String filterQuery);
    }
}
