// Stand-in for AndroidX Navigation's Kotlin extension (the library is not served here).
package androidx.navigation.fragment

import androidx.fragment.app.Fragment
import androidx.navigation.NavController

/**
 * The NavController of the NavHostFragment that holds this fragment.
 */
fun Fragment.findNavController(): NavController = NavHostFragment.findNavController(this)
