/*
 * Dialog fragment that shows a grid of icons from one drawable series and applies the tapped icon
 * to another screen. The type chooses the series' first drawable and the size value passed to the
 * grid adapter; on a tap the position is stored in a static field of the matching activity, the
 * matching static image view gets the drawable at the first id plus position, and the dialog
 * closes. The first id plus position only reaches the intended icon when each series has
 * consecutive resource ids.
 */
package kb2.soft.fuelmanager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockDialogFragment;

public class DialogFragmentIconSelect extends SherlockDialogFragment {
	final static int VEHICLE_ICON = 0;
	final static int PATTERN_ICON = 1;
	final static int WIDGET_BACKGROUND_ICON = 2;
	final static int WIDGET_OVERLAY_ICON = 3;
	final static int VEHICLE_INTRO_ICON = 4;
	int type;
	Context ctx;
	int resId;
	int resSize;
	
	/**
	 * The type goes into both a field and the arguments bundle, because fields are lost when the
	 * system recreates the fragment; the context is then unset too, so onCreateView falls back to
	 * the activity.
	 */
	public static DialogFragmentIconSelect newInstance(int type, Context context) {
		DialogFragmentIconSelect dialog = new DialogFragmentIconSelect();
		dialog.type = type;
	    dialog.ctx = context;
	    Bundle args = new Bundle();
	    args.putInt("type", type);
	    dialog.setArguments(args);
	    return dialog;
	}
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().setTitle(getResources().getText(R.string.veh_add_dialog_avatar_header));
		if (getArguments() != null) type = getArguments().getInt("type", type);
		if (ctx == null) ctx = getActivity();
	    View v = inflater.inflate(R.layout.fragment_icon_select, null);
	    // PATTERN_ICON matches no case here, so resId and resSize keep their default of 0; in the
	    // click handler it only dismisses.
	    switch(type) {
	    case VEHICLE_ICON:
	    	resId = getResources().getIdentifier("model_01", "drawable", ctx.getPackageName());
	    	// Vehicle icons and intro icons use the same base drawable and size value.
	    	resSize = 15;
	    	break;
	    case WIDGET_BACKGROUND_ICON:
	    	resId = getResources().getIdentifier("background_01", "drawable", ctx.getPackageName());
	    	resSize = 20;
	    	break;
	    case WIDGET_OVERLAY_ICON:
	    	resId = getResources().getIdentifier("over_01", "drawable", ctx.getPackageName());
	    	resSize = 34;
	    	break;
	    case VEHICLE_INTRO_ICON:
	    	resId = getResources().getIdentifier("model_01", "drawable", ctx.getPackageName());
	    	resSize = 15;
	    	break;
	    }
			GridView gridview = (GridView) v.findViewById(R.id.gridview);
		    gridview.setAdapter(new CustomImageAdapter(ctx, resId, resSize));
		    gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		        @Override
		        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		        	// Each case writes to static fields of a different screen, which must already
		        	// hold their image views, since the dialog keeps no reference of its own to
		        	// them.
		        	switch(type) {
		        	case VEHICLE_ICON:
		            	ActivityAddVeh.avatar_count = position;
		            	int resId = getResources().getIdentifier("model_01", "drawable", ctx.getPackageName());
		            	ActivityAddVeh.ivAvatarAdd.setImageDrawable(ctx.getResources().getDrawable(resId + position));
		              	break;
		        	case WIDGET_BACKGROUND_ICON:
		        		ActivityWidgetConfig.main_icon_count = position;
		        		int resId1 = getResources().getIdentifier("background_01", "drawable", ctx.getPackageName());
				    	ActivityWidgetConfig.ivWidgetMainIcon.setImageDrawable(ctx.getResources().getDrawable(resId1 + position));
		        		break;
		        	case WIDGET_OVERLAY_ICON:
		        		ActivityWidgetConfig.top_icon_count = position;
		        		int resId2 = getResources().getIdentifier("over_01", "drawable", ctx.getPackageName());
				    	ActivityWidgetConfig.ivWidgetTopIcon.setImageDrawable(ctx.getResources().getDrawable(resId2 + position));
		        		break;
		        	case VEHICLE_INTRO_ICON:
		        		ActivityAddVehIntro.avatar_count = position;
		        		int resId3 = getResources().getIdentifier("model_01", "drawable", ctx.getPackageName());
				    	FragmentAddVehIntro1.ivAvatarAddVehIntro.setImageDrawable(ctx.getResources().getDrawable(resId3 + position));
		        		break;
		        	}
		        	dismiss();
		        }
		    });
		    
	    return v;
	  }
}
