/*
 * Creates and commits fragment transactions for both the support-library and the framework
 * fragment managers.
 */
package net.wellevo.matchup.helpers;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentTransactionHelper
{
    public static FragmentTransaction createFragmentTransaction(FragmentManager fragmentManager)
    {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // Support transactions fade fragments in and out; the framework variant adds no animation
        // and instead forbids adding to the back stack.
        transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        return transaction;
    }

    public static android.app.FragmentTransaction createFragmentTransaction(android.app.FragmentManager fragmentManager)
    {
        android.app.FragmentTransaction transaction = fragmentManager.beginTransaction();

        transaction.disallowAddToBackStack();
        return transaction;
    }

    public static void commit(android.support.v4.app.FragmentTransaction transaction)
    {
        // Commits while allowing state loss; any exception is printed and swallowed, so callers
        // get no signal that the commit failed.
        try
        {
            transaction.commitAllowingStateLoss();
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
