/*
 * Edits one category held in the shared AddData.CAT object. onCreateView copies its fields into
 * the form, then listeners write each user edit straight back into that object and flag it
 * changed. The options menu either saves through successAdd or deletes after a confirmation, and
 * both paths close the host activity. The manual flag stops the radio buttons' own initial
 * setChecked calls from counting as edits, so edits are recorded only once the view is built.
 * onResume tints the color swatch from the stored color index.
 */
package kb2.soft.carexpenses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.common.AppConst;
import kb2.soft.carexpenses.dialog.DialogColorSelect;
import kb2.soft.carexpenses.tool.UtilString;

public class FragmentAddCat0 extends Fragment {

	private EditText etCatName, etCatComment;
	/**
	 * Color picker created in onCreateView with this fragment as its target and shown when the
	 * swatch is clicked.
	 */
	private DialogColorSelect dlg_color_select; 
	private LinearLayout llCatColor;
	private TextView tvCatProfitNote, tvExpenseType;
	/**
	 * Stays false while onCreateView sets the expense type radios, so those programmatic checks
	 * are not recorded. It is set true once the form is filled.
	 */
	private boolean manual = false; 
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		// Without this the framework never calls onCreateOptionsMenu or onOptionsItemSelected for
		// this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.cat_edit_menu, menu);
		MenuItem item_delete = menu.findItem(R.id.cat_menu_delete);
		// Delete is shown only when editing an existing category. In add mode there is nothing
		// stored to delete.
		item_delete.setVisible(!AddData.CAT.ADD_NO_EDIT);
		super.onCreateOptionsMenu(menu, inflater);		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false for unknown items lets the activity or other fragments handle them.
		boolean ok = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			getActivity().finish();	
		} else
		if (id == R.id.cat_menu_delete) {
			// The checkDelete result picks the reaction: 0 asks for confirmation, and 1 and 3 show
			// a toast explaining why deletion is refused. Any other code does nothing.
			switch (AddData.CAT.checkDelete()) {
				case 0: {
					new AlertDialog.Builder(getActivity())
						.setMessage(R.string.delete_confirm)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) { 
								// The flag is set before AddData.Do, so that call already sees it.
								AddData.RESULT_LIST_FROM_FIRST = false;
								AddData.Do(getActivity(), 38, 5);
								Toast.makeText(getActivity(), getActivity().getResources().getText(R.string.deleted), Toast.LENGTH_LONG).show();
								getActivity().finish();
							}	
						})
					    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					    	@Override
					    	public void onClick(DialogInterface dialog, int which) { } 
					    }).create().show();
				}; break;
				case 1: { Toast.makeText(getActivity(), getActivity().getText(R.string.cat_not_delete_pat), Toast.LENGTH_LONG).show(); }; break;
				case 3: { Toast.makeText(getActivity(), getActivity().getText(R.string.cat_not_delete_fuel), Toast.LENGTH_LONG).show(); }; break;
			}	
		} else 
		if (id == R.id.cat_menu_save) {
			successAdd();	
		} else ok = false;
		return ok;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_add_category, container, false);

		etCatName = (EditText) rootView.findViewById(R.id.etCatName);
		etCatComment = (EditText) rootView.findViewById(R.id.etCatComment);
		CheckBox chbCatStatIncluded  = (CheckBox) rootView.findViewById(R.id.chbCatStatIncluded);
		CheckBox chbCatFuelIncludes  = (CheckBox) rootView.findViewById(R.id.chbCatFuelIncludes);
		tvCatProfitNote = (TextView) rootView.findViewById(R.id.tvCatProfitNote);
		tvExpenseType = (TextView) rootView.findViewById(R.id.tvExpenseType);
		RadioButton rbExpenseType0 = (RadioButton) rootView.findViewById(R.id.rbExpenseType0);
		RadioButton rbExpenseType1 = (RadioButton) rootView.findViewById(R.id.rbExpenseType1);
		llCatColor = (LinearLayout) rootView.findViewById(R.id.llCatColor);

		// Fields are filled before the watchers are attached below, so loading the stored text
		// does not mark the category changed.
		etCatName.setText(AddData.CAT.NAME);
		etCatComment.setText(AddData.CAT.COMMENT);

		// A category that includes fuel is always counted in statistics, so its stat box is
		// disabled, shown checked and hidden. Example: FUEL_INCLUDES 1 and STAT_INCLUDED 0 give a
		// checked, hidden box.
		chbCatStatIncluded.setEnabled(AddData.CAT.FUEL_INCLUDES == 0);
		chbCatStatIncluded.setChecked(AddData.CAT.STAT_INCLUDED == 1 || AddData.CAT.FUEL_INCLUDES == 1);
		chbCatStatIncluded.setVisibility(chbCatStatIncluded.isEnabled() ? View.VISIBLE : View.GONE);
		chbCatFuelIncludes.setChecked(AddData.CAT.FUEL_INCLUDES == 1);
		// The fuel box is shown only for categories that already include fuel. Its visibility is
		// not updated later, so unchecking it leaves it visible until the view is rebuilt.
		chbCatFuelIncludes.setVisibility(chbCatFuelIncludes.isChecked() ? View.VISIBLE : View.GONE);

		tvCatProfitNote.setText(getText(R.string.pat_exp_type_title) + " - " + getText(R.string.cat_profit_note).toString().toLowerCase());
		tvExpenseType.setText(getText(R.string.pat_exp_type_title) + " (" + getText(R.string.default_text) + ")");
		
		//-------- Меню цветов ---------
		dlg_color_select = DialogColorSelect.newInstance(getActivity());
		dlg_color_select.setTargetFragment(FragmentAddCat0.this, 0);
		llCatColor.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg_color_select.show(getActivity().getSupportFragmentManager(), "dlg_color_select");
			}
		});
		
		etCatName.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { } 		
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				// Empty input falls back to the default name string. A change in letter case only
				// is stored and marks the category changed.
				String NAME = UtilString.ParseString(etCatName.getText().toString(), getResources().getString(R.string.category_name_0));
				if (!AddData.CAT.NAME.equals(NAME)) {
					AddData.CAT.setChanged();
					AddData.CAT.NAME = NAME;
				}			    	
			}
		});

		etCatComment.addTextChangedListener(new TextWatcher() {
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { } 		
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) {
				// Same rules as the name: default text on empty input, case-only edits stored.
				String COMMENT = UtilString.ParseString(etCatComment.getText().toString(), getResources().getString(R.string.category_comment_0));
				if (!AddData.CAT.COMMENT.equals(COMMENT)) {
					AddData.CAT.setChanged();
					AddData.CAT.COMMENT = COMMENT;
				}			    	
			}
		});

		chbCatStatIncluded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int value = isChecked ? 1 : 0;
				// Comparing before writing avoids flagging a change when the listener reports the
				// value already stored. These calculation-relevant flags use setChangedWithCalc,
				// whereas name and comment use setChanged.
				if (AddData.CAT.STAT_INCLUDED != value) {
					AddData.CAT.setChangedWithCalc();
					AddData.CAT.STAT_INCLUDED = value;
				}
			}
		});

		chbCatFuelIncludes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int value = isChecked ? 1 : 0;
				if (AddData.CAT.FUEL_INCLUDES != value) {
					AddData.CAT.setChangedWithCalc();
					AddData.CAT.FUEL_INCLUDES = value;
				}
			}
		});

		rbExpenseType0.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The mapping is inverted here: checking this button means type 0, and unchecking
				// it when the other button is picked yields 1. Both listeners therefore agree, and
				// the second one to fire finds the value already stored.
				int value = isChecked ? 0 : 1;
				if (AddData.CAT.EXPENSE_TYPE != value && manual) {
					AddData.CAT.setChangedWithCalc();
					AddData.CAT.EXPENSE_TYPE = value;
				}
			}
		});

		rbExpenseType1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int value = isChecked ? 1 : 0;
				if (AddData.CAT.EXPENSE_TYPE != value && manual) {
					AddData.CAT.setChangedWithCalc();
					AddData.CAT.EXPENSE_TYPE = value;
				}
			}
		});
		
		// These calls run while manual is still false, so the listeners fire without effect. Any
		// EXPENSE_TYPE above 0 selects the second button; for example, 2 shows as type 1, and a
		// later user toggle stores 0 or 1.
		rbExpenseType0.setChecked(AddData.CAT.EXPENSE_TYPE == 0);
		rbExpenseType1.setChecked(AddData.CAT.EXPENSE_TYPE > 0);
		manual = true;
		return rootView;
	}
	
	@Override
	public void onResume() {
		Drawable dr = getResources().getDrawable(R.drawable.round_layout);
		if (dr != null) {
			// COLOR is used as an index into AppConst.color_list, and the tint is reapplied on
			// every resume.
			dr.setColorFilter(AppConst.color_list[AddData.CAT.COLOR], PorterDuff.Mode.SRC_ATOP);
			llCatColor.setBackground(dr);
		}
		super.onResume();
	}	
	
	private void successAdd() {
		// This is set even when nothing changed, so closing through save always reports success.
		// AddData.Result is called only for a changed category.
		AddData.RESULT_SUCCESS = true;
		if (AddData.CAT.isChanged()) {
			if (AddData.CAT.ADD_NO_EDIT) {
				// The toast wording depends on add versus edit mode.
				Toast.makeText(getActivity(), getResources().getText(R.string.added), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getActivity(), getResources().getText(R.string.edited), Toast.LENGTH_LONG).show();
			}
			AddData.Result();	
		}
		// The activity finishes whether or not anything was saved.
		getActivity().finish();	
	}
}
