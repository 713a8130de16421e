package com.norvario.core.base.coordinators

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.norvario.core.R
import com.norvario.core.base.BaseFragment

/**
 * Opens screens on top of the menu. Each menu that is shown hands over its child FragmentManager;
 * screens go into the newest one that still lives, and back leaves the newest screen opened.
 */
class FragmentCoordinator private constructor() {
    private val managers = ArrayList<FragmentManager>()

    var childFragmentManager: FragmentManager
        get() {
            managers.removeAll { it.isDestroyed }
            return managers.last()
        }
        set(value) {
            // Once the last screen over a menu is gone, that menu is on top again.
            if (!managers.remove(value)) value.addOnBackStackChangedListener {
                if (value.backStackEntryCount == 0) TransactionCoordinator.getInstance().activity.onLayoutCompleted()
            }
            managers.add(value)
        }

    companion object {
        private val instance = FragmentCoordinator()

        @JvmStatic
        fun getInstance(): FragmentCoordinator = instance
    }

    fun newFragment(fragment: BaseFragment) {
        childFragmentManager.beginTransaction()
            .add(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    /** The newest manager that has a screen to go back from. */
    private fun top(): FragmentManager? {
        managers.removeAll { it.isDestroyed }
        return managers.lastOrNull { it.backStackEntryCount > 0 }
    }

    fun currentFragment(): BaseFragment? = top()?.findFragmentById(R.id.fragment_container) as? BaseFragment

    /**
     * Leaves the newest screen.
     * @return false when no screen is open above the menu
     */
    fun popBackStack(): Boolean {
        val manager = top() ?: return false
        manager.popBackStack()
        return true
    }

    /** Leaves the given screen and those opened after it. */
    fun popBackStack(fragment: Fragment) {
        fragment.parentFragmentManager.popBackStack()
    }
}
