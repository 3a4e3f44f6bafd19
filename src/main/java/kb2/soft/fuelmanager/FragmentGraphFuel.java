/*
 * Loads the selected vehicle's records in date-then-mileage order, folds them into one chart point
 * per record of type 4 or of type 8 and above, and keeps eight derived series in parallel arrays
 * indexed by point. LoadDataFromDB fills those arrays and valuesDB. onCreateView builds the unit
 * labels and calls ReloadChart, which picks one series by graph_selected and draws it as a time
 * chart in the layout. The reset button sets zoom back to 1 and redraws, replacing the previous
 * chart view.
 */
package kb2.soft.fuelmanager;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kb2.soft.lib.BK;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Chart of one fuel statistic over time for the selected vehicle. Data is loaded once, in
 * newInstance, or in onCreate when the system recreates the fragment; views only redraw it.
 */
public class FragmentGraphFuel extends SherlockFragment {

	/**
	 * Index into valuesDB, graphs and units, which all list the eight series in the same order.
	 */
	int graph_selected;
	List<Date[]> dates;
	List<double[]> values;
	Date[] dateDB;
	double[] MileageCostDB, TotalCostDB, MileageDB, CostDB, VolumeDB, VolumeCostDB, MileageAddDB, VolumeMileageDB, MileDB;
	String[] graphs, units;
	/**
	 * Label text size, read from resources when the instance is built; used for axis text and the
	 * left margin.
	 */
	int size = ActivityMain.getAppContext().getResources().getInteger(R.integer.graph_axis_label_size);
	List<double[]> valuesDB;
	/**
	 * Number of chart points after loading; the arrays hold one slot more, and plotting uses slots
	 * 0 to counter - 1.
	 */
	int counter;
	String[] titles;
	/**
	 * Becomes false once a chart view has been added, so later redraws clear the layout first.
	 */
	boolean first = true;
	/**
	 * Divides the visible X span and the Y span below the maximum; 1 shows the whole range.
	 */
	double zoom = 1;
	LinearLayout layout;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the given graph type.
	 */
	public static FragmentGraphFuel newInstance(int position) {
		FragmentGraphFuel mFragmentGraph = new FragmentGraphFuel();
		// The position goes both into the field, for the load below, and into the arguments, which
		// survive when the system recreates the fragment through the default constructor.
		mFragmentGraph.graph_selected = position;
		Bundle args = new Bundle();
		args.putInt("graph", position);
		mFragmentGraph.setArguments(args);
		mFragmentGraph.LoadDataFromDB();
		return mFragmentGraph;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// valuesDB is still null only when the system built this instance without newInstance; the
		// arguments restore the graph choice before loading.
		if (valuesDB == null) {
			if (getArguments() != null) graph_selected = getArguments().getInt("graph", graph_selected);
			LoadDataFromDB();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_graph, container,
				false);

		layout = (LinearLayout) rootView.findViewById(R.id.chart);
		graphs = ActivityMain.getAppContext().getResources().getStringArray(R.array.graph_header_array);
		// Same order as valuesDB: consumption, volume, volume cost, cost, cost per mileage, total
		// cost, mileage added and running mileage.
		units = new String[] {
				AppSett.unit_consumption,
				AppSett.unit_volume,
				AppSett.unit_volcost,
				AppSett.unit_currency,
				AppSett.unit_costmil,
				AppSett.unit_currency,
				AppSett.unit_mileage,
				AppSett.unit_mileage};
		
		ImageButton btnClear = (ImageButton) rootView.findViewById(R.id.ibtnZoomClear);
		btnClear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				zoom = 1;
				ReloadChart();
			}
		});

		ReloadChart();

		return rootView;
	}

	/**
	 * Reads the records twice through one cursor: the first pass sizes the arrays and the second
	 * fills them. The cursor and DB are closed in finally even if a field fails to parse.
	 */
	void LoadDataFromDB() {
		String SortOption = "+date,+mileage";
		String FieldOption = "vehicle=?";
		String ConditionOption = String.valueOf(AppSett.selected_vehicle);

		ActivityMain.openDB();

		Cursor cursor = ActivityMain.db.getSortViewRecData(SortOption, FieldOption, ConditionOption);
		try {
		if (cursor != null) {
			cursor.moveToFirst();
			int count = cursor.getCount();
			double total = 0;
			double path = 0;

			valuesDB = new ArrayList<double[]>();

			// With one record or none, the arrays stay unset and valuesDB stays empty, so
			// ReloadChart draws nothing.
			if (count > 1) {

				// first pass: count the records that start a new chart point
				counter = 0;
				for (int i = 0; i < count; i++) {
					int chart_type = Integer.parseInt(cursor.getString(10));
					if (chart_type >= 8 || chart_type == 4) {
						counter++;
					}
					cursor.moveToNext();
				}

				// The extra slot takes any records that follow the last point-starting record; it
				// is written but never plotted.
				dateDB = new Date[counter + 1];
				VolumeMileageDB = new double[counter + 1];
				VolumeDB = new double[counter + 1];
				VolumeCostDB = new double[counter + 1];
				CostDB = new double[counter + 1];
				MileageCostDB = new double[counter + 1];
				TotalCostDB = new double[counter + 1];
				MileageAddDB = new double[counter + 1];
				MileageDB = new double[counter + 1];
				MileDB = new double[counter + 1];

				cursor.moveToFirst();
				counter = 0;
				int chart_type;

				for (int i = 0; i < count; i++) {
					// Column 1 holds the date as yyyyMMdd; the deprecated Date constructor wants
					// the year minus 1900 and a zero-based month.
					int year = Integer.parseInt(cursor.getString(1).substring(0, 4)) - 1900;
					int month = Integer.parseInt(cursor.getString(1).substring(4, 6)) - 1;
					int day = Integer.parseInt(cursor.getString(1).substring(6, 8));
					chart_type = Integer.parseInt(cursor.getString(10));
					int mileage = Integer.parseInt(cursor.getString(4));
					// Decimal commas become dots so Float.parseFloat accepts values such as 7,5.
					float volmil = Float.parseFloat(cursor.getString(13).replaceAll(",", "."));
					float vol = Float.parseFloat(cursor.getString(5).replaceAll(",", "."));
					float volcost = Float.parseFloat(cursor.getString(6).replaceAll(",", "."));
					float cost = Float.parseFloat(cursor.getString(7).replaceAll(",", "."));
					float milcost = Float.parseFloat(cursor.getString(11).replaceAll(",", "."));
					float miladd = Float.parseFloat(cursor.getString(14).replaceAll(",", "."));

					// Every record writes into the current slot, so records before a
					// point-starting one are overwritten by it; only the running sums total and
					// path keep their share. Example: types 1, 4, 8 fill slot 0 from the second
					// record and slot 1 from the third.
					dateDB[counter] = new Date(year, month, day);
					VolumeMileageDB[counter] = volmil;
					VolumeDB[counter] = vol;
					VolumeCostDB[counter] = volcost;
					MileageCostDB[counter] = milcost;
					// A zero cost per mileage repeats the previous point's value.
					if (MileageCostDB[counter] == 0 && counter > 0) {
						MileageCostDB[counter] = MileageCostDB[counter - 1];
					}
					CostDB[counter] = cost;
					total = total + CostDB[counter];
					TotalCostDB[counter] = total;
					MileDB[counter] = mileage;
					if (counter > 0) {
						// Distance since the previous point, from the odometer in column 4; slot 0
						// is filled after the loop.
						MileageAddDB[counter] = MileDB[counter] - MileDB[counter - 1];
					}
					// Running sum of column 14, independent of the odometer readings.
					path = path + miladd;
					MileageDB[counter] = path;

					// A type 1 record takes volume, volume cost and cost from the previous point
					// and leaves its own cost out of this slot's total, though total still carries
					// that cost into later slots.
					if (chart_type == 1 && counter > 1) {
						VolumeDB[counter] = VolumeDB[counter - 1];
						VolumeCostDB[counter] = VolumeCostDB[counter - 1];
						TotalCostDB[counter] = TotalCostDB[counter] - CostDB[counter];
						CostDB[counter] = CostDB[counter - 1];
					}

					cursor.moveToNext();
					// Counting after the fill makes the point-starting record the last one written
					// into its slot.
					if (chart_type >= 8 || chart_type == 4) {
						counter++;
					}
				}

				// Slot 0 has no predecessor, so its consumption, cost per mileage and mileage
				// added are copied from slot 1; this and the last-point fallbacks need at least
				// two points.
				if (counter > 1) {
				if (AppSett.calc_method == 1) {
					VolumeCostDB[0] = VolumeCostDB[1];
				}
				// A zero consumption or cost per mileage on the last point takes the value of the
				// point before.
				if (VolumeMileageDB[counter - 1] == 0) {
					VolumeMileageDB[counter - 1] = VolumeMileageDB[counter - 2];
				}
				if (MileageCostDB[counter - 1] == 0) {
					MileageCostDB[counter - 1] = MileageCostDB[counter - 2];
				}
				VolumeMileageDB[0] = VolumeMileageDB[1];
				MileageCostDB[0] = MileageCostDB[1];
				MileageAddDB[0] = MileageAddDB[1];

				// Added in the order that graph_selected, graphs and units index.
				valuesDB.add(VolumeMileageDB);
				valuesDB.add(VolumeDB);
				valuesDB.add(VolumeCostDB);
				valuesDB.add(CostDB);
				valuesDB.add(MileageCostDB);
				valuesDB.add(TotalCostDB);
				valuesDB.add(MileageAddDB);
				valuesDB.add(MileageDB);
				}
			}
		}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			ActivityMain.closeDB();
		}

	}

	void ReloadChart() {

		// Empty when fewer than two points were loaded.
		if (!valuesDB.isEmpty()) {
			titles = new String[] { graphs[graph_selected] };

			dates = new ArrayList<Date[]>();
			dates.add(dateDB);

			values = new ArrayList<double[]>();
			values.add(valuesDB.get(graph_selected));

			int[] colors = new int[] { FragmentTabGraph.color_3 };
			PointStyle[] styles = new PointStyle[] { PointStyle.CIRCLE };

			XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
			setRenderer(renderer, colors, styles);
			int length = renderer.getSeriesRendererCount();
			for (int i = 0; i < length; i++) {
				XYSeriesRenderer seriesRenderer = (XYSeriesRenderer) renderer.getSeriesRendererAt(i);
				seriesRenderer.setFillPoints(true);
			}

			// The X range runs from the first to the last plotted point, slot counter - 1.
			double xMin = dateDB[0].getTime();
			double xMax = dateDB[counter - 1].getTime();

			renderer.setChartTitle("");
			renderer.setXTitle("");
			renderer.setYTitle(units[graph_selected]);
			// With zoom z, the window keeps the midpoint and narrows to 1/z of the span: dates
			// spanning 0..100 with z = 2 show 25..75.
			renderer.setXAxisMin((xMin + xMax) / 2 - (xMax - xMin) / (2 * zoom));
			renderer.setXAxisMax((xMin + xMax) / 2 + (xMax - xMin) / (2 * zoom));
			// Y runs from max - max/z up to max; z = 1 gives 0..max and z = 2 the upper half.
			renderer.setYAxisMin(BK.findMax(values.get(0)) - BK.findMax(values.get(0)) / zoom);
			renderer.setYAxisMax(BK.findMax(values.get(0)));
			renderer.setPointSize(6);
			renderer.setYLabels(10);
			// Panning and zooming stay within the dated range and 0..max.
			renderer.setPanLimits(new double[] {dateDB[0].getTime(), dateDB[counter - 1].getTime(), 0, BK.findMax(values.get(0))});
			renderer.setZoomLimits(new double[] {dateDB[0].getTime(), dateDB[counter - 1].getTime(), 0, BK.findMax(values.get(0))});
			XYSeriesRenderer r = (XYSeriesRenderer) renderer.getSeriesRendererAt(0);
			r.setLineWidth(4);

			// Removes the previous chart so redraws do not stack views.
			if (!first) {
				layout.removeAllViews();
			} else
				first = false;

			// "MMM yyyy" formats the X labels as month and year.
			GraphicalView mChart = ChartFactory.getTimeChartView(ActivityMain.getAppContext(), buildDateDataset(titles, dates, values), renderer, "MMM yyyy");

			layout.addView(mChart);

			mChart.repaint();

		}
	}

	/**
	 * Builds an XY multiple time dataset using the provided values.
	 * 
	 * @param titles the series titles
	 * @param xValues the values for the X axis
	 * @param yValues the values for the Y axis
	 * @return the XY multiple time dataset
	 */
	protected static XYMultipleSeriesDataset buildDateDataset(String[] titles, List<Date[]> xValues, List<double[]> yValues) {
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		int length = titles.length;
		for (int i = 0; i < length; i++) {
			TimeSeries series = new TimeSeries(titles[i]);
			Date[] xV = xValues.get(i);
			double[] yV = yValues.get(i);
			int seriesLength = xV.length;
			// Each series drops its final element; with dateDB sized counter + 1, that element is
			// the unplotted extra slot.
			for (int k = 0; k < seriesLength - 1; k++) {
				series.add(xV[k], yV[k]);
			}
			dataset.addSeries(series);
		}
		return dataset;
	}

	/**
	 * Sets a few of the series renderer settings.
	 * 
	 * @param renderer the renderer to set the properties to
	 * @param colors the series renderers colors
	 * @param styles the series point styles
	 */
	protected void setRenderer(XYMultipleSeriesRenderer renderer, int[] colors, PointStyle[] styles) {
		// Margins are top, left, bottom and right, so only the left side, where the Y labels sit,
		// gets space.
		renderer.setMargins(new int[] { 0, size * 2, 0, 0 });
		renderer.setAxisTitleTextSize(size);
		renderer.setLabelsTextSize(size);
		renderer.setShowGrid(true);
		renderer.setShowLegend(false);
		// Zoom works on X only; Y stays fixed.
		renderer.setZoomEnabled(true, false);
		renderer.setXRoundedLabels(false);
		renderer.setAxesColor(Color.GRAY);
		renderer.setLabelsColor(Color.LTGRAY);
		int length = colors.length;
		// One series renderer per color; styles must be at least as long as colors.
		for (int i = 0; i < length; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			r.setColor(colors[i]);
			r.setPointStyle(styles[i]);
			renderer.addSeriesRenderer(r);
		}
	}

}
