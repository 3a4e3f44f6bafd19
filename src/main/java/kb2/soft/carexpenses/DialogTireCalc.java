/*
 * Provides a dialog for entering the factory and fitted tire sizes (width, profile and rim) held
 * on the shared AddData.VEH. Each edit writes the new value back to AddData.VEH, marks it changed
 * and recomputes the ratio of fitted to factory wheel diameter. Tapping the button stores that
 * ratio as MIL_COEF on both AddData.FUEL and AddData.VEH, refreshes the target fragment and closes
 * the dialog.
 */
package kb2.soft.carexpenses;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import kb2.soft.carexpenses.common.AddData;
import kb2.soft.carexpenses.tool.BK;

public class DialogTireCalc extends DialogFragment implements View.OnClickListener {
	private Button btnTireCalc;
	private TextView tvTireDefault, tvTireUsed;
	private EditText etTireWidthDefault, etTireHeightDefault, etTireDiskDefault, 
					 etTireWidthUsed, etTireHeightUsed, etTireDiskUsed;
	/**
	 * Holds the diameter ratio truncated to three decimals; it is 1.0 until calcTire first runs.
	 */
	private float mil_coef = 1.0f;
	
	@Override
	@SuppressLint("InflateParams")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		View v = inflater.inflate(R.layout.popup_tire_calc, null);
		
		btnTireCalc = (Button) v.findViewById(R.id.btnTireCalc);
		btnTireCalc.setOnClickListener(this);

		tvTireDefault = (TextView) v.findViewById(R.id.tvTireDefault);
		tvTireUsed = (TextView) v.findViewById(R.id.tvTireUsed);
		etTireWidthDefault = (EditText) v.findViewById(R.id.etTireWidthDefault);
		etTireHeightDefault = (EditText) v.findViewById(R.id.etTireHeightDefault);
		etTireDiskDefault = (EditText) v.findViewById(R.id.etTireDiskDefault);
		etTireWidthUsed = (EditText) v.findViewById(R.id.etTireWidthUsed);
		etTireHeightUsed = (EditText) v.findViewById(R.id.etTireHeightUsed);
		etTireDiskUsed = (EditText) v.findViewById(R.id.etTireDiskUsed);
		
		// The fields are filled before the watchers are attached, so setting them here does not
		// mark the vehicle as changed.
		etTireWidthDefault.setText(Integer.toString(AddData.VEH.TIRE_W_DEF));
		etTireHeightDefault.setText(Integer.toString(AddData.VEH.TIRE_H_DEF));
		etTireDiskDefault.setText(Integer.toString(AddData.VEH.TIRE_R_DEF));
		
		etTireWidthUsed.setText(Integer.toString(AddData.VEH.TIRE_W_SET));
		etTireHeightUsed.setText(Integer.toString(AddData.VEH.TIRE_H_SET));
		etTireDiskUsed.setText(Integer.toString(AddData.VEH.TIRE_R_SET));
		
		// Fills the size labels and the button text before any edit.
		calcTire();

		etTireWidthDefault.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				int TIRE_W_DEF = BK.ParseInt(etTireWidthDefault.getText().toString(), 185);
				// The vehicle is marked changed and updated only when the parsed value differs, so
				// retyping the same number does not flag a change.
				if(AddData.VEH.TIRE_W_DEF != TIRE_W_DEF) {
					AddData.VEH.setChanged();
					AddData.VEH.TIRE_W_DEF = TIRE_W_DEF;
					calcTire();
				}
			}
		});
		etTireHeightDefault.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				int TIRE_H_DEF = BK.ParseInt(etTireHeightDefault.getText().toString(), 55);
				if(AddData.VEH.TIRE_H_DEF != TIRE_H_DEF) {
					AddData.VEH.setChanged();
					AddData.VEH.TIRE_H_DEF = TIRE_H_DEF;
					calcTire();
				}
			}
		});
		etTireDiskDefault.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// The rim watchers follow the same pattern, with 15 as the second argument to
				// ParseInt.
				int TIRE_R_DEF = BK.ParseInt(etTireDiskDefault.getText().toString(), 15);
				if(AddData.VEH.TIRE_R_DEF != TIRE_R_DEF) {
					AddData.VEH.setChanged();
					AddData.VEH.TIRE_R_DEF = TIRE_R_DEF;
					calcTire();
				}
			}
		});
		
		etTireWidthUsed.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				int TIRE_W_SET = BK.ParseInt(etTireWidthUsed.getText().toString(), 185);
				if(AddData.VEH.TIRE_W_SET != TIRE_W_SET) {
					AddData.VEH.setChanged();
					AddData.VEH.TIRE_W_SET = TIRE_W_SET;
					calcTire();
				}
			}
		});
		etTireHeightUsed.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				int TIRE_H_SET = BK.ParseInt(etTireHeightUsed.getText().toString(), 55);
				if(AddData.VEH.TIRE_H_SET != TIRE_H_SET) {
					AddData.VEH.setChanged();
					AddData.VEH.TIRE_H_SET = TIRE_H_SET;
					calcTire();
				}
			}
		});
		etTireDiskUsed.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				int TIRE_R_SET = BK.ParseInt(etTireDiskUsed.getText().toString(), 15);
				if(AddData.VEH.TIRE_R_SET != TIRE_R_SET) {
					AddData.VEH.setChanged();
					AddData.VEH.TIRE_R_SET = TIRE_R_SET;
					calcTire();
				}
			}
		});
	
		return v;
	}

	private void calcTire(){
		// wheel diameter in mm: rim (inches) plus two sidewalls (width * profile %)
		double default_size = AddData.VEH.TIRE_R_DEF*25.4 + AddData.VEH.TIRE_W_DEF*AddData.VEH.TIRE_H_DEF*2/100;
		// W*H*2/100 uses integer arithmetic, so it truncates before being added to the rim term.
		// For 185/55 R15 that gives 381.0 + 203 = 584; for 195/65 R15 it gives 381.0 + 253 = 634.
		double used_size = AddData.VEH.TIRE_R_SET*25.4 + AddData.VEH.TIRE_W_SET*AddData.VEH.TIRE_H_SET*2/100;
		// Guards against dividing by zero or by a negative value when every factory size is 0.
		if(default_size <= 0) default_size = 1;
		// Truncation keeps three decimals: 634/584 = 1.08561, so coef is 1085 and mil_coef is
		// 1.085.
		int coef = (int)( (used_size/default_size) * 1000 );
		mil_coef = (float) coef / 1000f;
		
		tvTireDefault.setText(Integer.toString(AddData.VEH.TIRE_W_DEF)+" / "+Integer.toString(AddData.VEH.TIRE_H_DEF)
				+" R "+Integer.toString(AddData.VEH.TIRE_R_DEF));
		tvTireUsed.setText(Integer.toString(AddData.VEH.TIRE_W_SET)+" / "+Integer.toString(AddData.VEH.TIRE_H_SET)
				+" R "+Integer.toString(AddData.VEH.TIRE_R_SET));
		btnTireCalc.setText(getResources().getString(R.string.veh_mil_coef_title)+" = "+String.valueOf(mil_coef));
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnTireCalc:
			calcTire();
			// The same ratio is written to both the fuel and vehicle objects, so the two stay in
			// step.
			AddData.FUEL.MIL_COEF = mil_coef;
			AddData.VEH.MIL_COEF = mil_coef;
			// onResume is called directly so that the calling fragment, if one was set as target,
			// redisplays the new coefficient.
			if( getTargetFragment() != null) getTargetFragment().onResume();
			dismiss();
			break;
		}
	}
}
