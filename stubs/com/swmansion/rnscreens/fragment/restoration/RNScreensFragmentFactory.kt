// Stand-in for react-native-screens' RNScreensFragmentFactory (an npm package that no registry serves as a
// library): the fragment factory MainActivity installs before its fragments are restored.
package com.swmansion.rnscreens.fragment.restoration

import androidx.fragment.app.FragmentFactory

class RNScreensFragmentFactory : FragmentFactory()
