/*
 * Hosts the vehicle editor as a four-page pager, and every page edits the item returned by
 * FactoryVehicle.getItem. The inner adapter links each page to this activity and registers itself
 * as that page's change callback, so a change on one page refreshes the other pages. The item*
 * overrides report that vehicle's state to the ActivityTab base.
 */
package kb2.soft.carexpenses.obj.vehicle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import kb2.soft.carexpenses.ApplicationAnalytics
import kb2.soft.carexpenses.R
import kb2.soft.carexpenses.common.AddData
import kb2.soft.carexpenses.fragments_tab.ActivityTab

class ActivityTabVehicle: ActivityTab() {
    override val activityName = "ActivityTabVehicle"

    override val singleFragment: Fragment? = null
    override fun getItemName(): String { return FactoryVehicle.getItem(ApplicationAnalytics.context).title }

    override fun getFragmentPagerAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter {
        return TabFragmentAdapter(fragmentManager)
    }

    override fun onlyPagerFragment(): Boolean { return true }

    /**
     * Builds the four page fragments once and reuses them. The page count comes from the
     * veh_tab_array strings, so that array must not be longer than the fragments array.
     */
    private inner class TabFragmentAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager), VehicleChangedCallback {
        private val tabsContent = resources.getStringArray(R.array.veh_tab_array)
        private val fragments = arrayOf(
                FragmentAddVeh00(),
                FragmentAddVeh01(),
                FragmentAddVeh02(),
                FragmentAddVeh03()
        )

        /**
         * Each time a page is requested, this points its edit interface at the activity and
         * registers this adapter as its callback under its own position.
         */
        override fun getItem(position: Int): Fragment {
            fragments[position].apply {
                this.interfaceItemEdit = this@ActivityTabVehicle
                setCallback(this@TabFragmentAdapter, position)
                return this
            }
        }

        override fun getCount(): Int { return tabsContent.size }
        override fun getPageTitle(position: Int) = tabsContent[position]

        /**
         * Notifies every page except the one whose index equals id, and only pages already inited,
         * passing 0. For example, id 1 refreshes pages 0, 2 and 3.
         */
        override fun onVehicleChanged(id: Int) {
            fragments.size.let{
                for (i in 0..fragments.size - 1) {
                    if (i == id) continue
                    if (fragments[i].inited) {
                        (fragments[i] as VehicleChangedCallback).onVehicleChanged(0)
                    }
                }
            }
        }
    }

    /**
     * Clears needSelectLastVehicle before the shared save runs, unlike the intro flow, which sets
     * it.
     */
    override fun save() {
        AddData.needSelectLastVehicle = false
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
}
