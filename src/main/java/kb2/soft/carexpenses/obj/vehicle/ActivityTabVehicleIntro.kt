/*
 * Runs the first-vehicle setup as a six-page pager: two intro pages, then the same four vehicle
 * editor pages used by the regular editor. setView replaces the base layout wiring. It builds the
 * pager with a slower scroll and hides the tab strip on the first page. It also drives a floating
 * button that steps forward through the pages and saves from the last editor pages. The adapter
 * wires only the editor pages to this activity and propagates vehicle changes among them. The back
 * button is disabled, so the flow ends through save.
 */
package kb2.soft.carexpenses.obj.vehicle

import android.view.View

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerTabStrip
import androidx.viewpager.widget.ViewPager

import com.google.android.material.floatingactionbutton.FloatingActionButton

import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.common.AppConst
import kb2.soft.carexpenses.common.AppSett
import kb2.soft.carexpenses.custom.CustomViewPagerDuration
import kb2.soft.carexpenses.fragments_tab.ActivityTab

class ActivityTabVehicleIntro: ActivityTab() {
    override val activityName = "ActivityTabVehicleIntro"
    override fun getPagerLayoutResource() = R.layout.pager_add_veh_intro

    override val singleFragment: Fragment? = null
    override fun getItemName(): String { return FactoryVehicle.getItem(this).title }

    override fun getFragmentPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter {
        return TabFragmentAdapter(fragmentManager)
    }

    override fun onlyPagerFragment(): Boolean { return true }

    private inner class TabFragmentAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager), VehicleChangedCallback {
        /**
         * The first title is blank, and the tab strip is hidden on that page anyway.
         */
        private val tabsContent = arrayOf(
                "",
                this@ActivityTabVehicleIntro.resources.getString(R.string.app_name),
                this@ActivityTabVehicleIntro.resources.getString(R.string.basic_settings),
                this@ActivityTabVehicleIntro.resources.getString(R.string.fuel),
                this@ActivityTabVehicleIntro.resources.getString(R.string.details),
                this@ActivityTabVehicleIntro.resources.getString(R.string.history)
                )
        /**
         * Indexes 0 and 1 are intro pages; indexes 2 to 5 are FragmentSingleVehicle editors that
         * the code below casts to that type.
         */
        private val fragments = arrayOf(
                FragmentAddVehIntro00(),
                FragmentAddVehIntro01(),
                FragmentAddVeh00(),
                FragmentAddVeh01(),
                FragmentAddVeh02(),
                FragmentAddVeh03()
        )

        /**
         * Intro pages are returned untouched. Every other position is cast to
         * FragmentSingleVehicle, linked to this activity as its edit interface, and given this
         * adapter as callback with its position.
         */
        override fun getItem(position: Int): Fragment {
            fragments[position].apply {
                // the first two pages are intro pages without a vehicle editor
                return if (position != 0 && position != 1) {
                    this@ActivityTabVehicleIntro.let{
                        (this as FragmentSingleVehicle).interfaceItemEdit = it
                        this.setCallback(this@TabFragmentAdapter, position)
                    }
                    this
                } else {
                    fragments[position]
                }
            }
        }

        override fun getCount(): Int { return tabsContent.size }
        override fun getPageTitle(position: Int) = tabsContent[position]

        /**
         * Starts at 2 so the intro pages, which are not FragmentSingleVehicle, are never cast. For
         * example, id 3 refreshes pages 2, 4 and 5 if each is inited.
         */
        override fun onVehicleChanged(id: Int) {
            fragments.size.let{
                for (i in 2..fragments.size - 1) {
                    if (i == id) continue
                    if ((fragments[i] as FragmentSingleVehicle).inited) {
                        (fragments[i] as VehicleChangedCallback).onVehicleChanged(0)
                    }
                }
            }
        }
    }

    /**
     * Sets needSelectLastVehicle so the shared save treats the new vehicle as the one to select.
     */
    override fun save() {
        AddData.needSelectLastVehicle = true
        super.save()
    }

    override fun delete() {
        AddData.doAction(this, 25, 10)
    }

    override fun itemIsChanged(): Boolean { return FactoryVehicle.getItem(this).isChanged }
    override fun itemCheckDelete(): Int { return FactoryVehicle.getItem(this).checkDelete() }
    override fun itemIsCorrected(): Boolean { return FactoryVehicle.getItem(this).isCorrect }
    override fun itemIsAddNoEdit(): Boolean { return FactoryVehicle.getItem(this).addNoEdit }
    override fun itemIsDuplicatable(): Boolean { return false }

    /**
     * Preferences are read first, before the pager's fragments are created.
     */
    override fun setView() {
        AppSett.readPreference(this)
        getFragmentPagerAdapter(supportFragmentManager).let{
            mPager = findViewById<CustomViewPagerDuration>(R.id.pager).apply {
                adapter = it
                // Makes page transitions take twice the normal scroll duration.
                setScrollDurationFactor(2.0)
            }
        }
        mIndicator = findViewById<View>(R.id.indicator) as PagerTabStrip
        mIndicator.setTabIndicatorColor(AppConst.colorAccent)
        mIndicator.setDrawFullUnderline(true)
        mIndicator.visibility = View.GONE

        // Always opens on the first intro page, where the tab strip is hidden.
        mPager.setCurrentItem(0, true)

        fab = findViewById<FloatingActionButton>(R.id.fab).apply {
            setImageResource(R.drawable.ic_action_next)
            // On pages 3 to 5 the button saves; on pages 0 to 2 it moves one page forward. For
            // example, a tap on page 2 goes to page 3, and the next tap saves.
            setOnClickListener {
                mPager.currentItem.let{
                    if (it == 3 || it == 4 || it == 5) {
                        save()
                    } else {
                        mPager.setCurrentItem(mPager.currentItem + 1, true)
                    }
                }
            }
        }

        mPager.addOnPageChangeListener(
                object : ViewPager.OnPageChangeListener {
                    override fun onPageScrollStateChanged(state: Int) {}
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                    // Keeps the button icon and tab strip in step with the page: the OK icon from
                    // page 3 on matches the save branch of the click handler, and the strip shows
                    // on every page after page 0.
                    override fun onPageSelected(position: Int) {
                        fab.setImageResource(if (position >= 3) R.drawable.ic_action_ok else R.drawable.ic_action_next)
                        mIndicator.visibility = if (position > 0) View.VISIBLE else View.GONE
                    }
                }
        )
    }

    /**
     * Assigned in setView, so they must not be read before setView runs.
     */
    lateinit private var fab: FloatingActionButton
    lateinit private var mIndicator: PagerTabStrip
    lateinit private var mPager: CustomViewPagerDuration

    /**
     * Empty on purpose: the back button is ignored, so the user leaves this screen by saving.
     */
    override fun onBackPressed() {}
}
