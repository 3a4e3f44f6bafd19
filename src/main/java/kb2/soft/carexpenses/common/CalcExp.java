package kb2.soft.carexpenses.common;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import kb2.soft.carexpenses.obj.DataDay;
import kb2.soft.carexpenses.obj.DataStatExp;
import kb2.soft.carexpenses.obj.ItemExp;
import kb2.soft.carexpenses.tool.UtilCalendar;
import kb2.soft.carexpenses.tool.UtilExp;

/**
 * Builds per-day buckets of a vehicle's expenses between the first and last dates. getStageData
 * then sums them for a stage or a date range.
 */
public class CalcExp {
	
	public Calendar ALL_FIRST_DATE_CALENDAR = Calendar.getInstance();
	public Calendar ALL_LAST_DATE_CALENDAR = Calendar.getInstance();
	public int ALL_LAST_DATE = 0;
	public int ALL_FIRST_DATE = 0;
	public int ALL_FIRST_MILEAGE = 0;
	public int ALL_LAST_MILEAGE = 0;
	
	private int		date_now = 0;		
	private int		date_tm = 0;		
	private int		date_lm = 0;		
	private int		date_ty = 0;		
	private int		date_ly = 0;
	private int		date_ty_fin = 0;		
	private int		date_tm_fin = 0;		

	private int DAY_CNT = 0;
	private int MILEAGE_CNT = 0;
	private float MIL_PER_DAY = 0;
	/**
	 * Stays null, with DAY_CNT 0, when there are no expenses. getStageData then loops zero times.
	 */
	private DataDay[] DAYS;
	private float date_month_count=0;
	
	public ArrayList<ItemExp> EXPS_FILTERED = new ArrayList<ItemExp>();
	//заполняется всегда
	public ArrayList<ItemExp> EXPS = new ArrayList<ItemExp>();

	private void prepareExps(Context ctx) {
		Cursor cursor = AddData.db.getExpFuel(AddData.CURRENT_VEH.ID, true);
		if (cursor != null){
			cursor.moveToFirst();
	        int count = cursor.getCount();
	        for (int i=0; i<count; i++) {
	        	ItemExp EXP = new ItemExp();
	        	EXP.readExpFuel(ctx, cursor);
	        	// A fuel-pattern expense clears this global flag, and the loop also raises
	        	// calcFuel[2].stat_mileage_last to the highest mileage seen.
	        	if (EXP.EXPPAT_LIST.size()>0 && EXP.EXPPAT_LIST.get(0).ID_PATTERN == AddData.ID_PATTERN_FUEL) {
	        		AppSett.correct_double_exp = false;
	        	}
	        	if (EXP.MILEAGE > AddData.calcFuel[2].stat_mileage_last) {
	        		AddData.calcFuel[2].stat_mileage_last = EXP.MILEAGE;
	        	}
	        	EXPS.add(EXP);
	        	cursor.moveToNext();
	        }
	        cursor.close();
		}
	}

	public CalcExp Create(Context ctx) {
		//инициализировали stage-переменные 
		calcStageDates();
		
		
		prepareExps(ctx);
		Log.i("Service", "Exp recalc expfuel parsed");
		
		
		///// ОСНОВНОЙ БЛОК ОБСЧЕТОВ
		if (EXPS.size() >0) {
			//определяем границы по датам
			calcDayDates();
			Log.i("Service", "Exp recalc calcDayDates ed");
			
			//определяем границы по пробегу
			calcDayMileage();
			Log.i("Service", "Exp recalc calcDayMileage ed");

			
			//подготоавливаем дни
			DAYS = new DataDay[DAY_CNT];
			for (int i=0; i < DAY_CNT; i++) {
				DAYS[i] = new DataDay();
				DAYS[i].init(AddData.CAT_CNT);
			}
			
			//подготавливаем рассходы
			for (int i=0; i < EXPS.size(); i++) {
				//clearExp
				EXPS.get(i).clearStat();
				// getStageData reads DAYS[i].exp_i entries as indices into EXPS, so EXPS must not
				// be reordered after this.
				EXPS.get(i).STAT_I = i;
				for (int c=0; c < AddData.CAT_CNT; c++) {
					// Expenses without a pattern get no category index and no stat period.
					if (EXPS.get(i).EXPPAT_LIST.size()>=1) {
						if (EXPS.get(i).EXPPAT_LIST.get(0).PAT.ID_CATEGORY == AddData.CATS[c].ID) {
							EXPS.get(i).STAT_CAT_I = c;
							EXPS.get(i).defineCatI();
							EXPS.get(i).analyzeStatPeriod();
						}
					}
				}
			}
			Log.i("Service", "Exp recalc exps defineCatI ed");
		
		
		
			//напихали инфо в таблицы из сохраненок
			Calendar cur_date_calendar = (Calendar) ALL_FIRST_DATE_CALENDAR.clone(); 
			int cur_mileage = ALL_FIRST_MILEAGE;
			// Day 0 counts as the last known odometer point at ALL_FIRST_MILEAGE, so days before
			// the first expense with mileage are interpolated from that value.
			int last_mileage_known=0;
			for (int i=0; i < DAY_CNT; i++) {
				for (int e=0; e < EXPS.size(); e++) {
					
					
					//найти все рассходы для дня
					//сложить их в конкретный день
					//заполнить сумму нач.
					DAYS[i].date = UtilCalendar.getDate(cur_date_calendar);
					DAYS[i].stage_al = true;
					// Last year and last month are half-open ranges ending at the current period's
					// start. This year and this month include their _fin date, the 1st of the next
					// period.
					if (DAYS[i].date >= date_ly && DAYS[i].date < date_ty) {
						DAYS[i].stage_ly = true;
					}
						
					if (DAYS[i].date >= date_ty && DAYS[i].date <= date_ty_fin) {
						DAYS[i].stage_ty = true;
					}
					if (DAYS[i].date >= date_lm && DAYS[i].date < date_tm) {
						DAYS[i].stage_lm = true;
					}
					
					if (DAYS[i].date >= date_tm && DAYS[i].date <= date_tm_fin) {
						DAYS[i].stage_tm = true;
					}					
					
	
					//если дата не дошла (не повезло)еще до точки расхода переключаемся и не продолжаем
					if (DAYS[i].date < EXPS.get(e).DATE) {
						break;
					}
					
					//если дата совпала, обновляем одометр
					if (DAYS[i].date == EXPS.get(e).DATE && EXPS.get(e).MILEAGE > 0) {
						if (i-last_mileage_known >1) {
							// The difference is cast to float, so the daily step keeps its fraction.
							// For example, going from 1000 to 1010 over 3 days gives about 3.33 per
							// day, so the filled days read 1003 and 1007 before the known day
							// reads 1010.
							float mil_day = (float)(EXPS.get(e).MILEAGE- cur_mileage)/(i-last_mileage_known);
							for (int j=last_mileage_known+1; j< i; j++) {
								DAYS[j].mileage = Math.round(cur_mileage+(j-last_mileage_known)*mil_day);
							}
						}
						last_mileage_known = i;
						cur_mileage = EXPS.get(e).MILEAGE;
					}
					
					DAYS[i].mileage = cur_mileage;
				}
					
				cur_date_calendar.add(Calendar.DATE, 1);
			}
			Log.i("Service", "Exp recalc days inited");
		
		
				
			
			
			/////// ПРОРЕЖИВАЕМ
			//для тех расходов, которые растянуты на период и на пробег, определяем крайние точки, в которых данный рассход будет учтен
			for (int e=0; e < EXPS.size(); e++) {
				if (EXPS.get(e).STAT_SPREAD_MILEAGE) {
					for (int i=0; i < DAY_CNT; i++) {
						if (i<DAY_CNT-1) {
							// A spread-by-mileage expense is mapped to the day whose mileage range
							// [this day, next day) contains its start or end mileage.
							// STAT_FIRST_DAY only moves later and STAT_LAST_DAY only moves
							// earlier. The final day is never tested because it has no next day.
							if (EXPS.get(e).STAT_FIRST_MILEAGE >= DAYS[i].mileage && EXPS.get(e).STAT_FIRST_MILEAGE < DAYS[i+1].mileage) {
								if (DAYS[i].date > EXPS.get(e).STAT_FIRST_DAY) {
									EXPS.get(e).STAT_FIRST_DAY = DAYS[i].date;
								}
							}
							if (EXPS.get(e).STAT_LAST_MILEAGE >= DAYS[i].mileage && EXPS.get(e).STAT_LAST_MILEAGE < DAYS[i+1].mileage) {
								if (DAYS[i].date < EXPS.get(e).STAT_LAST_DAY) {
									EXPS.get(e).STAT_LAST_DAY = DAYS[i].date;
								}							
							}						
						}
						// Once this has run, the expense is handled as date-spread in every later
						// step, and the mileage branch is not re-entered for it.
						EXPS.get(e).STAT_SPREAD_MILEAGE = false;
						EXPS.get(e).STAT_SPREAD_DATE = true;
					}
				}
			}
			Log.i("Service", "Exp recalc days swaped");
			
			
			//спредим расахода
			for (int i=0; i < DAY_CNT; i++) {
				for (int e=0; e < EXPS.size(); e++) {
					// A non-spread expense is attached to its own date only. A date-spread expense
					// is attached to every day from STAT_FIRST_DAY to STAT_LAST_DAY inclusive.
					if ((DAYS[i].date == EXPS.get(e).DATE && !EXPS.get(e).STAT_SPREAD_DATE) || (DAYS[i].date <= EXPS.get(e).STAT_LAST_DAY && DAYS[i].date >= EXPS.get(e).STAT_FIRST_DAY && EXPS.get(e).STAT_SPREAD_DATE)) {
						DAYS[i].addExp(EXPS.get(e));		
					}
				}
			}
			Log.i("Service", "Exp recalc days spreaded");
			
			
		}
		
		return this;
	}	
	
	
	
	public DataStatExp getReportData(int start_date, int final_date){
		// The report is stage 6, the inclusive date range, with spreading off, all categories
		// allowed, and the category filter from FILTER[6].
		return getStageData(6,start_date, final_date, false,true, true, AppSett.FILTER[6].FILTER_CAT_CHECKED);
	}	
	
	public DataStatExp getStageData(int stage, int start_date, int final_date, boolean spread, boolean all){
		return getStageData(stage, start_date, final_date, spread, all, false, null);
	}	
	
	private DataStatExp getStageData(int stage, int start_date, int final_date, boolean spread, boolean all, boolean filter, boolean[] cat_enabled){
		Log.i("Calc_Exp", "++getStageData stage["+String.valueOf(stage+"]"));
		DataStatExp STAT = new DataStatExp();
		

		STAT.init(AddData.CAT_CNT, stage, start_date, final_date, spread, all);
		
		STAT.first_date = -1;
		STAT.last_date = -1;
		
		float cost_part=0;
		float cost_work=0;
		float cost_total=0;
	
		int exp_first_date = -1;
		int exp_last_date =-1;
		
		int e_previous_first;
		int e_next_first;
		int e_previous_last;
		int e_next_last;
		
		for (int i=0; i < DAY_CNT; i++) {
			//определяем начальную и конечную точку для расчета среднего расходы в день
			if ((stage == 0) || stage == 5 || stage == 6 && DAYS[i].date >= start_date && DAYS[i].date <= final_date || stage == 2 && DAYS[i].stage_ty || stage == 4 && DAYS[i].stage_tm || stage == 1 && DAYS[i].stage_ly || stage == 3 && DAYS[i].stage_lm)  {
				//ОПРЕДЕЛЯЕМ ПРОБЕГ ДЛЯ СТАДИИ
				
				// первое условие - если фильтр по дате
				// ВТОРОЕ условие - если фильтр по стадии дата есть ли там расход или нет, в этом случае тоже только табличные значения
				// ВТОРОЕ-2 условие - если фильтр по стадии з более, тогда только табличные значения, размазывать ничего не нужно. если размазать, изменится общая сумма (пример - с режимом размазывания выбираешь за текущий год а в 2 таких дня нет значений итоговая сумма уменьшится)
				
				//если размазывание по датам, именно в этой стадии, но расход не распределяется только в этой стадии то беруться табличные умения
				//если размазывание прошлой стадии выключено, то принимается считаем конкрентное значение как и для размазывания в прошлом в части curr
				//иначе принимаются данные получаемые размазыванием с пробегом как и на текущем

				//инициализация границ - первая и последняя
				if (STAT.first_date < 0) {
					STAT.first_date = DAYS[i].date;
				}
					STAT.last_date = DAYS[i].date;
					// last_date becomes the date of the day after the matched day, except on the
					// final day.
					if (i<DAY_CNT-1) {
						STAT.last_date = DAYS[i+1].date;
					}
						
				
					for (int c=0; c < AddData.CAT_CNT; c++) {
	
						//учитываем все расходы, если фильтрацию не просят (всегда, а когда просят переключаем на фильтр)
						if ((!filter && (AddData.CATS[c].STAT_INCLUDED == 1 || all)) || (filter && cat_enabled[c+1])){ 
							for (int l=0; l < DAYS[i].exp_i[c].size(); l++) {
								int e_i = DAYS[i].exp_i[c].get(l);
								if (EXPS.get(e_i).EXPPAT_LIST.size()>0) { //расходы без шаблонов пропускаем
									if (EXPS.get(e_i).EXPPAT_LIST.get(0).PAT.ID_CATEGORY == AddData.CATS[c].ID) { 
										//инициализируем
										cost_part = 0;
										cost_work = 0;
										//если рассход не размазан или размазывание не было включено даже если он размазан, т.е. рассчитываем как табличный
										if (!EXPS.get(e_i).STAT_SPREAD_DATE || (EXPS.get(e_i).STAT_SPREAD_DATE && !spread && EXPS.get(e_i).DATE == DAYS[i].date)) {
											cost_part = EXPS.get(e_i).TOTAL_COSTPART;
											cost_work = EXPS.get(e_i).TOTAL_COSTWORK;
		
											if (EXPS.get(e_i).IS_FUEL == 0) { //if fuel not inclodes
												STAT.category_id_expenses_list[c].add(EXPS.get(e_i).ID);
												STAT.all_id_expenses_list.add(EXPS.get(e_i).ID);
												//сразу же расходы закинем их в группы
												if (EXPS.get(e_i).EXPPAT_LIST.get(0).PAT.EXPENSE_TYPE == 1) {
													STAT.all_id_nonprofit_list.add(EXPS.get(e_i).ID);
												} else {
													STAT.all_id_profit_list.add(EXPS.get(e_i).ID);
												}
											} else {
												STAT.category_id_refils_list[c].add(EXPS.get(e_i).ID); 
												STAT.all_id_refils_list.add(EXPS.get(e_i).ID);
											}
											
										} 
										
										//считаем операции за день
										if (EXPS.get(e_i).DATE == DAYS[i].date) {
											STAT.stage_count++;
										}
										
										//иначе если рассход спредится его учитываем здесь
										if (spread && EXPS.get(e_i).STAT_SPREAD_DATE) {
											// inject расход в сумму за день, если он распределенный по пробегу и это - один из дней пробега
											if (DAYS[i].date > EXPS.get(e_i).STAT_FIRST_DAY && DAYS[i].date <= EXPS.get(e_i).STAT_LAST_DAY) {
												cost_part = EXPS.get(e_i).COSTPART_PER_DAY;
												cost_work = EXPS.get(e_i).COSTWORK_PER_DAY;
											}
											
											//в распределении пристуствет - инжектим в рассходы и стоимость
											if (EXPS.get(e_i).IS_FUEL == 0) { //if fuel not inclodes
												STAT.category_id_expenses_list[c].add(EXPS.get(e_i).ID); 
												STAT.all_id_expenses_list.add(EXPS.get(e_i).ID);
												//сразу же расходы закинем их в группы
												if (EXPS.get(e_i).EXPPAT_LIST.get(0).PAT.EXPENSE_TYPE == 1) {
													STAT.all_id_nonprofit_list.add(EXPS.get(e_i).ID);
												} else {
													STAT.all_id_profit_list.add(EXPS.get(e_i).ID);
												}
											} else {
												STAT.category_id_refils_list[c].add(EXPS.get(e_i).ID); 
												STAT.all_id_refils_list.add(EXPS.get(e_i).ID);
											}
										}
		
										//определяем стоимость и суммы по категориям
										
										cost_total = cost_part + cost_work; 
										STAT.category_cost_sum[c] = STAT.category_cost_sum[c]+cost_total;
										
										STAT.cost_all_sum= STAT.cost_all_sum+cost_total;
			
										//заявка на самый дорогой трата
										if (EXPS.get(e_i).EXPPAT_LIST.get(0).PAT.EXPENSE_TYPE == 1) {
											if (cost_total > STAT.cost_all_max) {
												STAT.cost_all_max = cost_total;
											}
											
											//заявка на самую дешевую трату
											if ((cost_total < STAT.cost_all_min || STAT.cost_all_min < 0) && cost_total>0) {
												STAT.cost_all_min = cost_total;
											}										
										}
										
										if (EXPS.get(e_i).EXPPAT_LIST.get(0).PAT.FUEL_INCLUDES == 1 || EXPS.get(e_i).EXPPAT_LIST.get(0).PAT.EXPENSE_TYPE == 1) {
											if (EXPS.get(e_i).EXPPAT_LIST.get(0).PAT.FUEL_INCLUDES != 1) { //суммируем просто расходы без учета заправок
												if (EXPS.get(e_i).DATE == DAYS[i].date) {
													STAT.stage_exp_count++;
												}
												STAT.cost_exp_sum= STAT.cost_exp_sum+cost_total;
												if (cost_total > STAT.cost_exp_max) {
													STAT.cost_exp_max = cost_total;
												}
												if ((cost_total < STAT.cost_exp_min || STAT.cost_exp_min < 0) && cost_total>0) {
													STAT.cost_exp_min = cost_total;
												}
												
												STAT.cost_part_sum= STAT.cost_part_sum+cost_part;
												if (cost_part > STAT.cost_part_max) {
													STAT.cost_part_max = cost_part;
												}
												if ((cost_part < STAT.cost_part_min || STAT.cost_part_min < 0) && cost_part>0) {
													STAT.cost_part_min = cost_part;
												}
												
												STAT.cost_work_sum= STAT.cost_work_sum+cost_work;
												if (cost_work > STAT.cost_work_max) {
													STAT.cost_work_max = cost_work;
												}												
												if ((cost_work < STAT.cost_work_min || STAT.cost_work_min < 0) && cost_work>0) {
													STAT.cost_work_min = cost_work;
												}
											} else  { //суммируем расход на топливо с учет литров
												STAT.stage_fuel_count++;
												
												STAT.stage_volume = STAT.stage_volume+EXPS.get(e_i).FUEL_VOLUME;
												STAT.category_volume_sum = STAT.category_volume_sum + EXPS.get(e_i).FUEL_VOLUME;
												
												// Fuel totals use TOTAL_COST directly, not
												// cost_total, and only when volume is positive.
												// Spreading therefore does not change fuel cost
												// sums.
												if (EXPS.get(e_i).FUEL_VOLUME > 0) {
													STAT.cost_fuel_sum= STAT.cost_fuel_sum+EXPS.get(e_i).TOTAL_COST;
													if (EXPS.get(e_i).TOTAL_COST > STAT.cost_fuel_max) {
														STAT.cost_fuel_max = EXPS.get(e_i).TOTAL_COST;
													}
													if ((EXPS.get(e_i).TOTAL_COST < STAT.cost_fuel_min || STAT.cost_fuel_min < 0) && EXPS.get(e_i).TOTAL_COST>0) {
														STAT.cost_fuel_min = EXPS.get(e_i).TOTAL_COST;
													}
												}
											}
										} else if (EXPS.get(e_i).EXPPAT_LIST.get(0).PAT.EXPENSE_TYPE == 0) {
											if (EXPS.get(e_i).DATE == DAYS[i].date) {
												STAT.stage_profit_count++;
											}
											// Profit entries are subtracted, so a positive income
											// makes cost_profit_sum more negative. Max and min
											// compare absolute values.
											STAT.cost_profit_sum= STAT.cost_profit_sum-(cost_total);
											if (Math.abs(cost_total) > STAT.cost_profit_max) {
												STAT.cost_profit_max = Math.abs(cost_total);
											}
											if ((Math.abs(cost_total) < STAT.cost_profit_min || STAT.cost_profit_min < 0) && Math.abs(cost_total)!=0) {
												STAT.cost_profit_min = Math.abs(cost_total);
											}
										}
										
										//определяем начальный и конечный пробег стадии
										if (!EXPS.get(e_i).STAT_SPREAD_DATE && !EXPS.get(e_i).STAT_SPREAD_MILEAGE || EXPS.get(e_i).DATE == DAYS[i].date) {
											if (((STAT.stage_mileage_start < 0 || STAT.stage_mileage_start > EXPS.get(e_i).MILEAGE) && EXPS.get(e_i).MILEAGE>0)) {
												STAT.stage_mileage_start = EXPS.get(e_i).MILEAGE;
												exp_first_date = EXPS.get(e_i).DATE;
											}
											
											if ((STAT.stage_mileage_final < EXPS.get(e_i).MILEAGE) && EXPS.get(e_i).MILEAGE>0) {
												STAT.stage_mileage_final = EXPS.get(e_i).MILEAGE;
												exp_last_date = EXPS.get(e_i).DATE;
											}										
										}									
									}
								}
							}
						}
					}

			}
		}
		
		
		// определяем границы одометра по ближайшим расходам с пробегом
		e_previous_first = getPreviousExpIndex(STAT.first_date);
		e_next_first = getNextExpIndex(STAT.first_date); 
		e_previous_last = getPreviousExpIndex(STAT.last_date);
		e_next_last = getNextExpIndex(STAT.last_date);
		
		int first_mileage = 0;
		int last_mileage = 0;
		
		if (e_previous_first >= 0 && e_next_first >= 0) {
			first_mileage = UtilExp.getMiddleMileage(EXPS.get(e_previous_first).MILEAGE, EXPS.get(e_previous_first).DATE, EXPS.get(e_next_first).MILEAGE, EXPS.get(e_next_first).DATE, STAT.first_date);
		}
		if (e_previous_last >= 0 && e_next_last >= 0) {
			last_mileage = UtilExp.getMiddleMileage(EXPS.get(e_previous_last).MILEAGE, EXPS.get(e_previous_last).DATE, EXPS.get(e_next_last).MILEAGE, EXPS.get(e_next_last).DATE, STAT.last_date);
		}
		
		// если одометр одной из экспеш на начельную или конечную дату периода, былее заданной (или не задан) устанавливам соответсвующее значение
		if ((STAT.stage_mileage_start > first_mileage && first_mileage>0) || STAT.stage_mileage_start<=0) {
			STAT.stage_mileage_start = first_mileage;
		}
		if ((STAT.stage_mileage_final < last_mileage && last_mileage>0) || STAT.stage_mileage_final<=0) {
			STAT.stage_mileage_final = last_mileage;
		}
		
		// Non-positive bounds count as 0, and a negative difference is clamped to 0.
		STAT.stage_mileage = (STAT.stage_mileage_final > 0 ? STAT.stage_mileage_final:0)-(STAT.stage_mileage_start>0 ? STAT.stage_mileage_start:0);
		if (STAT.stage_mileage<0) {
			STAT.stage_mileage=0;
		}
		
		STAT.diff_date = UtilCalendar.CalcDayDiff(exp_first_date, exp_last_date);
		STAT.stage_day_count = UtilCalendar.CalcDayDiff(STAT.first_date, STAT.last_date)+1; //это не универсально, если первыйи последний день в стадии расходы не имеют одометра это поломается

		
		////ОПРЕДЕЛИЛИ ТОЧКИ

		
		//переопределяем количества днейдля монеь
		if (stage == 5) {
			STAT.stage_day_count = 30;
		
			//transform to average
			STAT.category_volume_sum = STAT.category_volume_sum/date_month_count;
			for (int c=0; c < AddData.CAT_CNT; c++) {
				STAT.category_cost_sum[c] = STAT.category_cost_sum[c]/date_month_count ;
			}
			//суммы переводим на средние значения, в дальшнейшем будет рмднее
			STAT.stage_mileage = Math.round((STAT.stage_mileage_final-STAT.stage_mileage_start)/date_month_count);
			STAT.cost_all_sum =STAT. cost_all_sum /date_month_count;
			STAT.cost_exp_sum =STAT. cost_exp_sum /date_month_count;
			STAT.cost_fuel_sum = STAT.cost_fuel_sum /date_month_count;
			STAT.cost_profit_sum = STAT.cost_profit_sum /date_month_count;
			STAT.stage_volume = STAT.stage_volume/date_month_count;
		}

		// стоимость расхода за день = сумма затрат на бюджет / кол-во дней в стадии
		STAT.stage_costday = STAT.stage_day_count > 0 ? (STAT.cost_all_sum) / STAT.stage_day_count:0;
		
		// стоимость расхода за пробег = сумма затрат на бюджет / сумма пробега в стадии
		STAT.stage_costmil = STAT.stage_mileage > 0 ? (STAT.cost_all_sum) / STAT.stage_mileage:0;
		
		//стоимость одного рассхода
		STAT.cost_all_aver = STAT.stage_count > 0 ? STAT.cost_all_sum / STAT.stage_count:0;
	
			
		//стоимость одного рассхода
		STAT.cost_exp_aver = STAT.stage_exp_count > 0 ? STAT.cost_exp_sum / STAT.stage_exp_count:0;
		
		//стоимость запчастей одного расхода
		STAT.cost_part_aver = STAT.stage_exp_count > 0 ? STAT.cost_part_sum / STAT.stage_exp_count:0;
		
		//стоимость работы одного расхода
		STAT.cost_work_aver = STAT.stage_exp_count > 0 ? STAT.cost_work_sum / STAT.stage_exp_count:0;
				
		//стоимость одной стоимости заправки
		STAT.cost_fuel_aver = STAT.stage_fuel_count > 0 ? STAT.cost_fuel_sum / STAT.stage_fuel_count:0;
		
		//стоимость одной доходной операции (тип!)
		STAT.cost_profit_aver = STAT.stage_profit_count > 0 ? STAT.cost_profit_sum / STAT.stage_profit_count:0;
		
		//стоимость литра топлива
		STAT.cost_volume_aver = STAT.stage_fuel_count > 0 ? STAT.stage_volume / STAT.stage_fuel_count:0;		
		

		//среднее количество операций в месяц для вывода числом
		STAT.stage_average_count = Math.round(STAT.stage_count / date_month_count);
		STAT.stage_average_exp_count = Math.round(STAT.stage_exp_count / date_month_count);
		STAT.stage_average_fuel_count = Math.round(STAT.stage_fuel_count / date_month_count);
		STAT.stage_average_profit_count = Math.round(STAT.stage_profit_count / date_month_count);
		// Rounding could hide rare operations. For example, 5 operations over 12 months rounds
		// 0.42 to 0, so any nonzero count shows at least 1.
		if (STAT.stage_average_count == 0 && STAT.stage_count>0) { 
			STAT.stage_average_count = 1;
		}
		if (STAT.stage_average_exp_count == 0 && STAT.stage_exp_count>0) {
			STAT.stage_average_exp_count = 1;
		}
		if (STAT.stage_average_fuel_count == 0 && STAT.stage_fuel_count>0) {
			STAT.stage_average_fuel_count = 1;
		}
		if (STAT.stage_average_profit_count == 0 && STAT.stage_profit_count>0) {
			STAT.stage_average_profit_count = 1;
		}
		
		//обработка диаграммки
		float cat_max = 0;
		for (int c=0; c < AddData.CAT_CNT; c++) {	
			if (Math.abs(STAT.category_cost_sum[c]) > cat_max) {
				cat_max = Math.abs(STAT.category_cost_sum[c]);
			}
		}
		
		for (int c=0; c< AddData.CAT_CNT; c++) {
			// IDs are added once per day an expense appears, so the lists are deduplicated here.
			// HashSet drops the order, and SortForOrder runs after all lists are rebuilt.
			Set<Integer> hs = new HashSet<Integer>();
			hs.addAll(STAT.category_id_expenses_list[c]);
			STAT.category_id_expenses_list[c].clear();
			STAT.category_id_expenses_list[c].addAll(hs);

			
			hs = new HashSet<Integer>();
			hs.addAll(STAT.category_id_refils_list[c]);
			STAT.category_id_refils_list[c].clear();
			STAT.category_id_refils_list[c].addAll(hs);
			
			if (cat_max>0) {
				// Percentages are relative to the largest category, not to the total. For example,
				// sums of 200 and 50 give 100 and 25. All stay 0 when every category is 0.
				STAT.category_percentage[c] = Math.round(100*Math.abs(STAT.category_cost_sum[c])/cat_max);
			}
		}

		//Оставляем только уникальные значения
		Set<Integer> hs = new HashSet<Integer>();
		hs.addAll(STAT.all_id_expenses_list);
		STAT.all_id_expenses_list.clear();
		STAT.all_id_expenses_list.addAll(hs);
					
		hs = new HashSet<Integer>();
		hs.addAll(STAT.all_id_refils_list);
		STAT.all_id_refils_list.clear();
		STAT.all_id_refils_list.addAll(hs);
		
		Set<Integer> hs1 = new HashSet<Integer>();
		hs1.addAll(STAT.all_id_profit_list);
		STAT.all_id_profit_list.clear();
		STAT.all_id_profit_list.addAll(hs1);
		
		hs1 = new HashSet<Integer>();
		hs1.addAll(STAT.all_id_nonprofit_list);
		STAT.all_id_nonprofit_list.clear();
		STAT.all_id_nonprofit_list.addAll(hs1);

		STAT.SortForOrder();
		
		Log.i("Calc_Exp", "//getStageData stage["+String.valueOf(stage+"]"));
		return STAT;
	}
	
	private int getPreviousExpIndex(int date) {
		int index = -1;
		int found_date = 0;
		for (int e=0; e < EXPS.size(); e++) {
			// Takes the latest expense strictly before the date that has a positive date and
			// mileage. Because of >=, on equal dates the later list position wins. Returns -1 if
			// there is none.
			if (EXPS.get(e).DATE < date && EXPS.get(e).DATE >= found_date && EXPS.get(e).DATE > 0 && EXPS.get(e).MILEAGE > 0) {
				index = e;
				found_date = EXPS.get(e).DATE;
			}		
		}
		return index;
	}

	private int getNextExpIndex(int date) {
		int index = -1;
		int found_date = 0;

		for (int e=0; e < EXPS.size(); e++) {
			// Takes the earliest expense on or after the date that has a positive date and
			// mileage. found_date 0 means none found yet, which is safe because dates must be
			// above 0. On equal dates the first list position wins.
			if (EXPS.get(e).DATE >= date && (EXPS.get(e).DATE < found_date || found_date == 0) && EXPS.get(e).DATE > 0 && EXPS.get(e).MILEAGE > 0) {
				index = e;
				found_date = EXPS.get(e).DATE;
			}		
		}
		return index;
	}

	
	
	private void calcStageDates() {
		//всегда заполняется
		Calendar cal_now = Calendar.getInstance();
		Calendar cal_tm = Calendar.getInstance();
		// The day is set to 1 before adding a month, so the result is always the 1st of the next
		// month and is not clamped from a long month's end.
		cal_tm.set(java.util.Calendar.DATE, 1);		
		Calendar cal_tm_fin = Calendar.getInstance();
		cal_tm_fin.set(java.util.Calendar.DATE, 1);		
		cal_tm_fin.add(java.util.Calendar.MONTH, 1);
		
		Calendar cal_lm = Calendar.getInstance();
		cal_lm.add(java.util.Calendar.MONTH, -1);
		cal_lm.set(java.util.Calendar.DATE, 1);		
		
		Calendar cal_ty = Calendar.getInstance();
		cal_ty.set(java.util.Calendar.MONTH, 0);		
		cal_ty.set(java.util.Calendar.DATE, 1);		
		Calendar cal_ty_fin = Calendar.getInstance();
		cal_ty_fin.set(java.util.Calendar.MONTH, 0);		
		cal_ty_fin.set(java.util.Calendar.DATE, 1);		
		cal_ty_fin.add(java.util.Calendar.YEAR, 1);
		
		Calendar cal_ly = Calendar.getInstance();
		cal_ly.add(java.util.Calendar.YEAR, -1);
		cal_ly.set(java.util.Calendar.MONTH, 0);	
		cal_ly.set(java.util.Calendar.DATE, 1);
				
		date_now = UtilCalendar.getDate(cal_now);		
		date_tm = UtilCalendar.getDate(cal_tm);		
		date_tm_fin = UtilCalendar.getDate(cal_tm_fin);		
		date_lm = UtilCalendar.getDate(cal_lm);
		date_ty = UtilCalendar.getDate(cal_ty);	
		date_ty_fin = UtilCalendar.getDate(cal_ty_fin);	
		date_ly = UtilCalendar.getDate(cal_ly); 
	
	}
	
	private void calcDayDates() {
		// Start values that the min/max scan replaces. Only dates above 0 are considered.
		ALL_FIRST_DATE = 20500000;
		ALL_LAST_DATE = 19900000;
		
		
		for (int e=0; e < EXPS.size(); e++) {			
			
			if (EXPS.get(e).DATE < ALL_FIRST_DATE && EXPS.get(e).DATE > 0) {
				ALL_FIRST_DATE = EXPS.get(e).DATE;
			}
			if (EXPS.get(e).DATE > ALL_LAST_DATE && EXPS.get(e).DATE > 0) {
				ALL_LAST_DATE = EXPS.get(e).DATE;
			}
		}
			
		// The buy date extends the range backwards only if it is earlier than every expense and
		// BUY_CALC is 1.
		if (AddData.CURRENT_VEH.BUY_DATE_EXIST && ALL_FIRST_DATE > UtilCalendar.getDate(AddData.CURRENT_VEH.BUY_DATE_CALENDAR) && AddData.VEH.BUY_CALC == 1) {
			ALL_FIRST_DATE = UtilCalendar.getDate(AddData.CURRENT_VEH.BUY_DATE_CALENDAR);
		}
		ALL_FIRST_DATE_CALENDAR = UtilCalendar.getDate(ALL_FIRST_DATE);
		
		// The range ends at the sell date if it is later and enabled. Otherwise it ends today, or
		// at the last expense date if that lies in the future.
		if (AddData.CURRENT_VEH.SELL_DATE_EXIST && AddData.CURRENT_VEH.BUY_DATE_EXIST && ALL_LAST_DATE < UtilCalendar.getDate(AddData.CURRENT_VEH.SELL_DATE_CALENDAR) && AddData.VEH.SELL_CALC == 1) {
			ALL_LAST_DATE_CALENDAR = AddData.CURRENT_VEH.SELL_DATE_CALENDAR;
		} else {
			ALL_LAST_DATE_CALENDAR = Calendar.getInstance();
			if (ALL_LAST_DATE > UtilCalendar.getDate(ALL_LAST_DATE_CALENDAR)) {
				ALL_LAST_DATE_CALENDAR = UtilCalendar.getDate(ALL_LAST_DATE);
			}
		}
		ALL_LAST_DATE = UtilCalendar.getDate(ALL_LAST_DATE_CALENDAR);

		DAY_CNT = UtilCalendar.CalcDayDiff(ALL_FIRST_DATE_CALENDAR, ALL_LAST_DATE_CALENDAR)+1;	
		
		date_month_count = UtilCalendar.CalcMonthDiff(ALL_FIRST_DATE_CALENDAR,ALL_LAST_DATE_CALENDAR);

		// среднее количество дней в месяце
		date_month_count = (float)(DAY_CNT / 30.4);
		if (date_month_count < 1) {
			date_month_count = 1;
		}
	}	
	
	private void calcDayMileage(){
		//всегда заполняется
		int max_mileage = 0;	
		// -1 means unset. If no expense has mileage and there is no buy mileage, ALL_FIRST_MILEAGE
		// becomes -1.
		int min_mileage = -1;
		for (int i=0; i < EXPS.size(); i++) {
				if (EXPS.get(i).MILEAGE>0) { 
					if (EXPS.get(i).MILEAGE > max_mileage) {
						max_mileage=EXPS.get(i).MILEAGE;
					}
					if (EXPS.get(i).MILEAGE < min_mileage || min_mileage < 0) {
						min_mileage=EXPS.get(i).MILEAGE;
					}
					// CURRENT_VEH's last odometer reading only moves forward, in both mileage and
					// date.
					if (EXPS.get(i).MILEAGE > AddData.CURRENT_VEH.LAST_MILEAGE && EXPS.get(i).DATE >= AddData.CURRENT_VEH.LAST_DATE) {
						AddData.CURRENT_VEH.LAST_MILEAGE = EXPS.get(i).MILEAGE;
						AddData.CURRENT_VEH.LAST_DATE = EXPS.get(i).DATE;
					}
				}
		}

		if (AddData.CURRENT_VEH.BUY_MILEAGE > 0) {
			ALL_FIRST_MILEAGE = AddData.CURRENT_VEH.BUY_MILEAGE;
		} else if (EXPS.size()>0) {
			ALL_FIRST_MILEAGE = min_mileage;
		}
		
		if (AddData.CURRENT_VEH.SELL_MILEAGE > 0) {
			ALL_LAST_MILEAGE = AddData.CURRENT_VEH.SELL_MILEAGE;
		} else {
			ALL_LAST_MILEAGE = max_mileage;
		}
		AddData.calcFuel[2].stat_mileage_last_hint=AddData.CURRENT_VEH.getMileageEntered(ALL_LAST_MILEAGE);		
			

		MILEAGE_CNT = ALL_LAST_MILEAGE-ALL_FIRST_MILEAGE;
		MIL_PER_DAY = ((float)MILEAGE_CNT/(float)DAY_CNT);
	}
}
