/*
 * Lets the user choose or create a pattern within a category for one expense line (an ItemExpPat),
 * enter its part and work costs in a chosen currency, and then save it into or delete it from the
 * shared AddData.EXP pattern list. newInstance packs the expense line and two flags into the
 * arguments, and onCreateView reads them back and loads the categories and money types from the
 * database. Choosing a category calls initPatList, which rebuilds the pattern spinner. Every edit
 * of a cost field writes the value, converted to the base currency, straight into EXPPAT. onClick
 * then updates AddData.EXP, notifies the target fragment and closes the dialog.
 */
package kb2.soft.carexpenses.dialog;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import kb2.soft.carexpenses.R;
import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppSett;
import kb2.soft.carexpenses.custom.CustomSpinnerAdapter;
import kb2.soft.carexpenses.obj.ItemCat;
import kb2.soft.carexpenses.obj.ItemExpPat;
import kb2.soft.carexpenses.obj.ItemPat;
import kb2.soft.carexpenses.tool.BK;

public class DialogPopupPatAdd extends DialogFragment implements View.OnClickListener {
	private ImageButton ibtnPatAdd;
	private ItemPat[] PATS;
	private ItemPat NEW_PAT;
	private String[] pat_name;
	private Spinner spPat;
	private ItemCat[] CATS;
	private String[] cat_name;
	private Spinner spCat;
	private LinearLayout llPat;
	private LinearLayout llPatCostPart;
	private LinearLayout llPatCostWork;
	/**
	 * Becomes true once the add button swaps the pattern chooser for the name input; after that,
	 * save inserts NEW_PAT instead of using the spinner selection.
	 */
	private boolean create_new_pat = false;
	private TextInputLayout ilPatName;
	private EditText etPatName;
	private EditText etPatCostPart;
	private EditText etPatCostWork;
	private Spinner spPatCostWorkUnit;
	private TextView tvPatCostWorkUnit;
	private TextView tvPatCostPartUnit;
	private Spinner spPatCostPartUnit;
	/**
	 * Conversion factors indexed by money-type spinner position, where slot 0 is the base currency
	 * with 1 in both arrays; a base amount is shown in type i as amount * equal[i] /
	 * equal_orig[i].
	 */
	private float[] equal;
	private float[] equal_orig;
	/**
	 * Index into CATS (not a database id), and likewise selected_pat indexes PATS.
	 */
	private int selected_cat;
	private int selected_pat;
	private ItemExpPat EXPPAT;
	private boolean deletable;
	private boolean cost_fields_visible;
	/**
	 * Spinner position whose currency the part-cost text is currently written in; 0 means the base
	 * currency.
	 */
	private int selected_money_type_part = 0;
	private int selected_money_type_work = 0;

	/**
	 * The keys written here must match the ones onCreateView reads; both flags are stored boxed
	 * and unboxed there, so they cannot be null.
	 */
	public static DialogPopupPatAdd newInstance(ItemExpPat pat, boolean deletable, boolean cost_fields_visible) {
		DialogPopupPatAdd patFragment = new DialogPopupPatAdd();
		Bundle bundle = new Bundle();
		bundle.putSerializable("MOVE_IN_PAT_KEY", pat);
		bundle.putSerializable("MOVE_IN_PAT_KEY_DELETE", deletable);
		bundle.putSerializable("MOVE_IN_PAT_KEY_COST", cost_fields_visible);
		patFragment.setArguments(bundle);
		return patFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The title feature has to be requested before the dialog's content exists, so this runs
		// before anything else.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// A fresh pattern is built on every view creation, and the name watcher below keeps its
		// NAME in step with the input.
		NEW_PAT = new ItemPat();
		NEW_PAT.clear();
		EXPPAT = (ItemExpPat) getArguments().getSerializable("MOVE_IN_PAT_KEY");
		deletable = (Boolean) getArguments().getSerializable("MOVE_IN_PAT_KEY_DELETE");
		cost_fields_visible = (Boolean) getArguments().getSerializable("MOVE_IN_PAT_KEY_COST");
		View v = inflater.inflate(R.layout.popup_pat_add, null);
		ibtnPatAdd = (ImageButton) v.findViewById(R.id.ibtnPatAdd);
		ilPatName = (TextInputLayout) v.findViewById(R.id.ilPatName);
		etPatName = (EditText) v.findViewById(R.id.etPatName);
		llPat = (LinearLayout) v.findViewById(R.id.llPat);
		etPatCostPart = (EditText) v.findViewById(R.id.etPatCostPart);
		etPatCostWork = (EditText) v.findViewById(R.id.etPatCostWork);
		spPatCostWorkUnit = (Spinner) v.findViewById(R.id.spPatCostWorkUnit);
		spPatCostPartUnit = (Spinner) v.findViewById(R.id.spPatCostPartUnit);
		tvPatCostWorkUnit = (TextView) v.findViewById(R.id.tvPatCostWorkUnit);
		tvPatCostPartUnit = (TextView) v.findViewById(R.id.tvPatCostPartUnit);
		llPatCostPart = (LinearLayout) v.findViewById(R.id.llPatCostPart);
		llPatCostWork = (LinearLayout) v.findViewById(R.id.llPatCostWork);
		llPatCostPart.setVisibility(cost_fields_visible ? View.VISIBLE : View.GONE);
		llPatCostWork.setVisibility(cost_fields_visible ? View.VISIBLE : View.GONE);
		// Nothing switches the dialog back, so once pressed, save always creates a new pattern.
		ibtnPatAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etPatName.requestFocus();
				llPat.setVisibility(View.GONE);
				ilPatName.setVisibility(View.VISIBLE);
				create_new_pat = true;
			}
		});
		// The name input stays hidden until the add button is pressed.
		ilPatName.setVisibility(View.GONE);
		// ITEM CostPart
		etPatCostPart.setFocusable(false);
		// ITEM CostWork
		etPatCostWork.setFocusable(false);
		// ITEM CostPart
		etPatCostPart.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				etPatCostPart.setFocusableInTouchMode(true);
				// Returning false leaves the touch unconsumed, so the same touch still places the
				// cursor normally.
				return false;
			}

		});
		// ITEM CostWork
		etPatCostWork.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				etPatCostWork.setFocusableInTouchMode(true);
				return false;
			}
		});
		// ITEM Name
		etPatName.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				NEW_PAT.NAME = etPatName.getText().toString().trim();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		// Select CAT
		spPat = (Spinner) v.findViewById(R.id.spPat);
		spCat = (Spinner) v.findViewById(R.id.spCat);
		// The database stays open through both category and money-type reads and is closed only
		// after the money-type cursor.
		AddData.openDB();
		Cursor cursor = AddData.db.getCatSorted("_id");
		int count = cursor.getCount();
		CATS = new ItemCat[count];
		cat_name = new String[count];
		if (count>0) {
			cursor.moveToFirst();
			for (int i = 0; i < count; i++) {
				CATS[i] = new ItemCat();
				CATS[i].clear();
				CATS[i].read(cursor);
				cat_name[i] = CATS[i].NAME;
				// When editing an existing line, the pattern's category is preselected; if none
				// matches, selected_cat stays 0.
				if (!AddData.EXP.PAT_ADD_NO_EDIT && EXPPAT.PAT.ID_CATEGORY == CATS[i].ID) {
					selected_cat = i;
				}
				cursor.moveToNext();
			}
		}
		cursor.close();
		CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), cat_name);
		spCat.setAdapter(ar_adapter);
		spCat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				selected_cat = position;
				initPatList();
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});
		// initPatList is called only from this listener, so the spinner reporting its selection is
		// what first fills the pattern list.
		spCat.setSelection(selected_cat);
		// Money types
		Cursor moneyTypeCursor = AddData.db.getMoneyTypeAll();
		// Size-one defaults keep slot 0 valid even when the cursor is null.
		String[] money_type = new String[1];
		equal = new float[1];
		equal_orig = new float[1];
		if (moneyTypeCursor != null) {
			moneyTypeCursor.moveToFirst();
			// Arrays are one longer than the row count because slot 0 is reserved for the base
			// currency; rows fill slots 1..n, and a factor string that does not parse as a float
			// throws.
			money_type = new String[moneyTypeCursor.getCount() + 1];
			equal = new float[moneyTypeCursor.getCount() + 1];
			equal_orig = new float[moneyTypeCursor.getCount() + 1];
			for (int i = 1; i < moneyTypeCursor.getCount() + 1; i++) {
				money_type[i] = moneyTypeCursor.getString(2);
				equal[i] = Float.parseFloat(moneyTypeCursor.getString(4));
				equal_orig[i] = Float.parseFloat(moneyTypeCursor.getString(5));
				moneyTypeCursor.moveToNext();
			}
			moneyTypeCursor.close();
		}
		money_type[0] = AppSett.unit_currency;
		equal[0] = 1;
		equal_orig[0] = 1;
		AddData.closeDB();

		// With at least one extra money type, both cost rows get spinners sharing one adapter;
		// otherwise a fixed label shows the base currency.
		if (money_type.length > 1) {
			spPatCostPartUnit.setVisibility(View.VISIBLE);
			spPatCostWorkUnit.setVisibility(View.VISIBLE);
			tvPatCostWorkUnit.setVisibility(View.GONE);
			tvPatCostPartUnit.setVisibility(View.GONE);
			CustomSpinnerAdapter moneyAdapter = new CustomSpinnerAdapter(getActivity(), money_type);
			spPatCostPartUnit.setAdapter(moneyAdapter);
			spPatCostWorkUnit.setAdapter(moneyAdapter);
		} else {
			spPatCostPartUnit.setVisibility(View.GONE);
			spPatCostWorkUnit.setVisibility(View.GONE);
			tvPatCostWorkUnit.setVisibility(View.VISIBLE);
			tvPatCostPartUnit.setVisibility(View.VISIBLE);
			tvPatCostWorkUnit.setText(AppSett.unit_currency);
			tvPatCostPartUnit.setText(AppSett.unit_currency);
		}

		spPatCostPartUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String text = etPatCostPart.getText().toString().trim();
				float costpart = 0;
				if (text.length() > 0 && !text.startsWith(".") && !text.startsWith(",")) costpart = BK.ParseFloat(text);
				// The text is first converted back to base using the previous type, then into the
				// new type; e.g. text 10 in type 1 with equal 2 and equal_orig 1, switched to 0,
				// gives 10 * 1 / 2 = 5, and switching back gives 5 * 2 / 1 = 10.
				if (selected_money_type_part != position) costpart = (costpart * equal_orig[selected_money_type_part]) / equal[selected_money_type_part];
				selected_money_type_part = position;
				costpart = (costpart * equal[selected_money_type_part]) / equal_orig[selected_money_type_part];
				// Back in the base currency, a value within 1% of the stored original is snapped
				// to it so repeated conversions do not drift; e.g. 99.5 against 100 gives 100 *
				// 0.5 / 99.5 ≈ 0.5 < 1, so 100 is used.
				if (position == 0 && 100 * Math.abs(costpart - EXPPAT.COST_PART_ORIG) / (costpart != 0 ? costpart : 1) < 1) costpart = EXPPAT.COST_PART_ORIG;
				// A zero or negative result empties the field, and the setText fires the cost
				// watcher, which stores the value using the already updated money type.
				etPatCostPart.setText((costpart > 0 ? BK.FloatFormatString(costpart, AppSett.money_round, ".", "") : ""));
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});
		spPatCostWorkUnit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String text = etPatCostWork.getText().toString().trim();
				float costwork = 0;
				if (text.length() > 0 && !text.startsWith(".") && !text.startsWith(",")) costwork = BK.ParseFloat(text);
				// Same conversion as for the part cost, kept per field so each can use its own
				// currency.
				if (selected_money_type_work != position) costwork = (costwork * equal_orig[selected_money_type_work]) / equal[selected_money_type_work];
				selected_money_type_work = position;
				costwork = (costwork * equal[selected_money_type_work]) / equal_orig[selected_money_type_work];
				if (position == 0 && 100 * Math.abs(costwork - EXPPAT.COST_WORK_ORIG) / (costwork != 0 ? costwork : 1) < 1) costwork = EXPPAT.COST_WORK_ORIG;
				etPatCostWork.setText((costwork > 0 ? BK.FloatFormatString(costwork, AppSett.money_round, ".", "") : ""));
			}

			public void onNothingSelected(AdapterView<?> parent) {
				// do nothing
			}
		});
		// The initial texts are set before the watchers are attached, so they are not written back
		// into EXPPAT.
		etPatCostPart.setText(BK.FloatFormatString(EXPPAT.COSTPART, AppSett.money_round, ".", ""));
		etPatCostWork.setText(BK.FloatFormatString(EXPPAT.COSTWORK, AppSett.money_round, ".", ""));
		etPatCostPart.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				float COSTPART = BK.ParseFloat(etPatCostPart.getText().toString());
				// Stores the base-currency amount; e.g. text 10 in type 1 with equal 2 and
				// equal_orig 1 stores 10 * 1 / 2 = 5.
				if (selected_money_type_part > 0) COSTPART = COSTPART * equal_orig[selected_money_type_part] / equal[selected_money_type_part];
				EXPPAT.COSTPART = COSTPART;
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		etPatCostWork.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				float COSTWORK = BK.ParseFloat(etPatCostWork.getText().toString());
				// Mirrors the part-cost watcher for the work cost and its own money type.
				if (selected_money_type_work > 0) COSTWORK = COSTWORK * equal_orig[selected_money_type_work] / equal[selected_money_type_work];
				EXPPAT.COSTWORK = COSTWORK;
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			} 
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Buttons
		v.findViewById(R.id.btnPatSave).setOnClickListener(this);
		// Delete is offered only when editing an existing line and the caller allowed deletion.
		v.findViewById(R.id.btnPatDelete).setVisibility( (!AddData.EXP.PAT_ADD_NO_EDIT && deletable ) ? View.VISIBLE : View.GONE );
		v.findViewById(R.id.btnPatDelete).setOnClickListener(this);
		return v;
	}

	/**
	 * Reloads the patterns of CATS[selected_cat] sorted by name and replaces the spinner's adapter
	 * and listener; an empty category hides the spinner instead.
	 */
	private void initPatList() {
		AddData.openDB();
		String SortOption = "name";
		String selection = "id_category = ? ";
		String[] selectionArgs = new String[] {String.valueOf(CATS[selected_cat].ID)};
		Cursor cursor = AddData.db.getPatFilteredSorted(SortOption, selection, selectionArgs);
		int count = cursor.getCount();
		if (count>0) {
			cursor.moveToFirst();
			spPat.setVisibility(View.VISIBLE);
			PATS = new ItemPat[count];
			pat_name = new String[count];
			for (int i = 0; i < count; i++) {
				PATS[i] = new ItemPat();
				PATS[i].clear();
				PATS[i].read(cursor);
				pat_name[i] = PATS[i].NAME;
				// When editing, the entry whose id matches the line's pattern is selected and
				// attached to EXPPAT.
				if (!AddData.EXP.PAT_ADD_NO_EDIT && PATS[i].ID == EXPPAT.ID_PATTERN) {
					selected_pat = i;
					EXPPAT.PAT = PATS[i];
				}
				cursor.moveToNext();
			}
			cursor.close();
			// selected_pat can be left over from a previously loaded category with more entries,
			// so an index past the end falls back to 0.
			if (selected_pat >= pat_name.length) selected_pat = 0;
			CustomSpinnerAdapter ar_adapter = new CustomSpinnerAdapter(getActivity(), pat_name);
			spPat.setAdapter(ar_adapter);
			spPat.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					selected_pat = position;
					EXPPAT.PAT = PATS[selected_pat];
					EXPPAT.ID_PATTERN = PATS[selected_pat].ID;
					// Picking the fuel pattern asks whether to switch to the fuel flow; "yes"
					// closes this dialog and its activity before calling AddData.Do.
					if (EXPPAT.ID_PATTERN == AddData.ID_PATTERN_FUEL) {
						new AlertDialog.Builder(getActivity()).setTitle(R.string.dialog_exp_add_go_to_fuel_title)
								.setMessage(R.string.dialog_exp_add_go_to_fuel_message).setCancelable(false).setPositiveButton(R.string.dialog_exp_add_go_to_fuel_yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dismiss();
										getActivity().finish();
										AddData.Do(getActivity(), 1, 4);
									}
								}).setNegativeButton(R.string.dialog_exp_add_go_to_fuel_no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										// "No" moves the selection off the fuel pattern: to index
										// 0, or to index 1 if fuel is first, or, with no other
										// pattern, back to the first category.
										if (selected_pat > 0) { 
											selected_pat = 0;
											spPat.setSelection(selected_pat);
										} else {
											if (pat_name.length > 1) { 
												selected_pat = 1;
												spPat.setSelection(selected_pat);
											} else {
												selected_cat = 0;
												spCat.setSelection(selected_cat);
											}
										} 
									}
								}).show();
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
					// do nothing
				}
			});
			spPat.setSelection(selected_pat);
		} else {
			spPat.setVisibility(View.GONE);
			cursor.close();
		}
		AddData.closeDB();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnPatSave:
			if (create_new_pat) {
				// A new pattern is filed under the selected category and inserted; getLastId is
				// called before NEW_PAT.ID is copied into EXPPAT.
				NEW_PAT.ID_CATEGORY = CATS[selected_cat].ID;
				NEW_PAT.add();
				NEW_PAT.getLastId();
				EXPPAT.PAT = NEW_PAT;
				EXPPAT.ID_PATTERN = NEW_PAT.ID;
			}
			// Ties the line to the expense being edited.
			EXPPAT.ID_EXPENSE = AddData.EXP.ID;
			// A line using the fuel pattern is never placed in the list.
			if (EXPPAT.ID_PATTERN != AddData.ID_PATTERN_FUEL) {
				// Editing replaces the entry at PAT_INDEX in place so list order is kept; adding
				// appends to the end.
				if (!AddData.EXP.PAT_ADD_NO_EDIT) {
					AddData.EXP.EXPPAT_LIST.remove(AddData.EXP.PAT_INDEX);
					AddData.EXP.EXPPAT_LIST.add(AddData.EXP.PAT_INDEX, EXPPAT);
				} else {
					AddData.EXP.EXPPAT_LIST.add(EXPPAT);
				}
			}
			break;
		case R.id.btnPatDelete:
			// The entry at PAT_INDEX is removed only when the last loaded pattern list was
			// non-empty, and the expense total is recalculated either way.
			if (PATS != null && PATS.length > 0) AddData.EXP.EXPPAT_LIST.remove(AddData.EXP.PAT_INDEX);
			AddData.EXP.calcCost();
			break;
		}
		// Both buttons end here; the caller must have set a target fragment, because its onResume
		// and onActivityResult are invoked directly to refresh it before the dialog closes.
		AddData.EXP.setChangedWithCalc();
		getTargetFragment().onResume();
		getTargetFragment().onActivityResult(0, 0, null);
		dismiss();
	}
}
