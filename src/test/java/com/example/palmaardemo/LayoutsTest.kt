/*
 * Inflates each view binding listed here under the app theme, so a layout that cannot inflate
 * fails in this check instead of in a running screen. The remaining asserts fix resource names
 * under the app's resource package, the formatting of one string with an argument, and the dialog
 * width in pixels.
 */
package com.example.palmaardemo

import android.view.LayoutInflater
import android.view.ContextThemeWrapper
import com.example.PalmDemoBuiltIn960.R
import com.example.PalmDemoBuiltIn960.databinding.ActivityMainBinding
import com.example.PalmDemoBuiltIn960.databinding.ActivityRegisterBinding
import com.example.PalmDemoBuiltIn960.databinding.ActivitySplashBinding
import com.example.PalmDemoBuiltIn960.databinding.DialogAppInitBinding
import com.example.PalmDemoBuiltIn960.databinding.DialogPersonBinding
import com.example.PalmDemoBuiltIn960.databinding.DialogPersonManageBinding
import com.example.PalmDemoBuiltIn960.databinding.DialogScoreThresholdBinding
import com.example.PalmDemoBuiltIn960.databinding.ItemFingerInputProgressBinding
import com.example.PalmDemoBuiltIn960.databinding.ItemPersonManageBinding
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    @Test
    fun everyLayoutInflatesThroughItsBindingUnderTheAppTheme() {
        // The inflater gets the app theme through this wrapper, so layouts that refer to theme
        // attributes can resolve them.
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_PalnAarDemo)
        val inflater = LayoutInflater.from(context)

        // Only the main binding's button text is checked; the other inflations pass as long as
        // they do not throw.
        assertEquals("Entry", ActivityMainBinding.inflate(inflater).btEntry.text.toString())
        ActivityRegisterBinding.inflate(inflater)
        ActivitySplashBinding.inflate(inflater)
        DialogAppInitBinding.inflate(inflater)
        DialogPersonBinding.inflate(inflater)
        DialogPersonManageBinding.inflate(inflater)
        DialogScoreThresholdBinding.inflate(inflater)
        ItemFingerInputProgressBinding.inflate(inflater)
        ItemPersonManageBinding.inflate(inflater)

        val resources = context.resources
        // Resource names carry this package, which differs from the Kotlin package
        // com.example.palmaardemo.
        val app = "com.example.PalmDemoBuiltIn960"
        assertEquals("$app:layout/activity_main", resources.getResourceName(R.layout.activity_main))
        assertEquals("$app:id/tv_palm_num", resources.getResourceName(R.id.tv_palm_num))
        assertEquals("$app:raw/success_en", resources.getResourceName(R.raw.success_en))
        assertEquals("$app:style/Theme.PalnAarDemo", resources.getResourceName(R.style.Theme_PalnAarDemo))
        // The duplicate-name string takes the user name as its single format argument.
        assertEquals("User bob already exists", context.getString(R.string.main_import_feature_duplicate, "bob"))
        // getDimensionPixelSize returns pixels, the unit that DialogUtils.setDialogWidth takes.
        assertEquals(320, resources.getDimensionPixelSize(R.dimen.dialog_width))
    }
}
