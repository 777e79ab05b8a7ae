/*
 * Shows a bottom sheet of reading settings and forwards each change to the AccessibilityChanged
 * given in the constructor: screen brightness, day or night theme, font size, a dyslexia font
 * switch and a text-to-speech toggle. onStart expands the sheet, shows the XML accessibility block
 * only in ARTICLE mode and binds every control. onDestroy unbinds the controls and releases the
 * stepper. Saved font size and dyslexia font settings are read from the READER preferences here
 * but not written back.
 */
package com.elvavia.pdfreader

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.SeekBar
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.elvavia.pdfreader.extension.changeScreenBrightness
import com.pspdfkit.configuration.theming.ThemeMode
import com.pspdfkit.ui.settings.SettingsModePickerItem

/**
 * The class implements AccessibilityChanged itself and each override passes the call on to
 * changedMode, so an open subclass can step in before the call is forwarded; readingMode defaults
 * to PDF.
 */
open class AccessibilityBottomSheetDialogFragment(private val changedMode: AccessibilityChanged, val readingMode : ModeType = ModeType.PDF) : BottomSheetDialogFragment(), AccessibilityChanged {

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.bottom_sheet_dialog_fragment, container, false)
    }

    override fun onDestroy() {
        // The view may already be gone at this point, so each unbind is skipped when it is null.
        view?.findViewById<SeekBar>(R.id.brightnessBar)?.setOnSeekBarChangeListener(null)
        view?.findViewById<SettingsModePickerItem>(R.id.pspdf__theme_night_button)?.setOnClickListener(null)
        view?.findViewById<SettingsModePickerItem>(R.id.pspdf__theme_default_button)?.setOnClickListener(null)
        view?.findViewById<AppCompatButton>(R.id.tts)?.setOnClickListener(null)
        view?.findViewById<Stepper>(R.id.stepper)?.release()
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        view?.findViewById<View>(R.id.xml_accessibility)?.visibility = when (readingMode) {
            ModeType.ARTICLE -> View.VISIBLE
            else -> View.GONE
        }
        dialog?.let {
            // Removes the dimmed backdrop and the window background, so only the sheet's own
            // layout is drawn.
            it.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            it.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val bottomSheet = it.findViewById<FrameLayout>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet)
            // With a peek height of 0 and skipCollapsed set, the sheet opens fully, and dragging
            // it down hides it instead of leaving a collapsed strip.
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.peekHeight = 0
            behavior.skipCollapsed = true
        }

        // The two theme buttons act as a radio pair: a tap activates the tapped button and
        // deactivates the other. The starting activation is not set here.
        view?.findViewById<SettingsModePickerItem>(R.id.pspdf__theme_default_button)?.setOnClickListener {
            onThemeChanged(ThemeMode.DEFAULT)
            it.isActivated = true
            view?.findViewById<SettingsModePickerItem>(R.id.pspdf__theme_night_button)?.isActivated = false
        }

        view?.findViewById<SettingsModePickerItem>(R.id.pspdf__theme_night_button)?.setOnClickListener {
            onThemeChanged(ThemeMode.NIGHT)
            it.isActivated = true
            view?.findViewById<SettingsModePickerItem>(R.id.pspdf__theme_default_button)?.isActivated = false
        }

        // Runs on every onStart, which is why the setup methods clear old listeners before binding
        // new ones.
        context?.run {
            setupBrightnessBar()
            setupStepper(this)
            setupDysSwitch(this)
            bindTtsButton()
        }
    }

    fun setupStepper(context: Context) {
        // Falls back to 15 when no FONT_SIZE has been saved.
        view?.findViewById<Stepper>(R.id.stepper)?.size = context.getSharedPreferences("READER", Context.MODE_PRIVATE).getInt("FONT_SIZE", 15)
        view?.findViewById<Stepper>(R.id.stepper)?.numericStepperListener {
            onSizeChanged(it)
        }
    }

    fun bindTtsButton() {
        view?.findViewById<AppCompatButton>(R.id.tts)?.setOnClickListener(null)
        view?.findViewById<AppCompatButton>(R.id.tts)?.setOnClickListener {
            // The button's activated flag is the only record of whether TTS is on; it is flipped
            // first and the new value is reported.
            view?.findViewById<AppCompatButton>(R.id.tts)!!.isActivated =
                    !view?.findViewById<AppCompatButton>(R.id.tts)!!.isActivated
            onActiveTTS(
                    view?.findViewById<AppCompatButton>(R.id.tts)!!.isActivated)
        }
    }

    fun setupDysSwitch(context: Context) {
        view?.findViewById<SwitchCompat>(R.id.switch_dys)?.isChecked = context.getSharedPreferences("READER", Context.MODE_PRIVATE).getBoolean("XML_FONT_DYS", false)
        view?.findViewById<SwitchCompat>(R.id.switch_dys)?.setOnClickListener(null)
        view?.findViewById<SwitchCompat>(R.id.switch_dys)?.setOnClickListener {
            // CompoundButton toggles its checked state before calling the click listener, so this
            // reports the new state.
            onFontDysActivated(view?.findViewById<SwitchCompat>(R.id.switch_dys)!!.isChecked)
        }
    }

    fun setupBrightnessBar() {
        // init
        activity?.window?.attributes?.let { attributes ->
            var brightness = attributes.screenBrightness
            // A brightness of -1 means no window override (follow the system), which is shown as
            // full brightness; for example, 0.42 becomes progress 42.
            brightness = if (brightness == -1f) 1f else brightness
            val brightnessValue = (brightness * 100).toInt()
            view?.findViewById<SeekBar>(R.id.brightnessBar)?.progress = brightnessValue
        }
        // change
        view?.findViewById<SeekBar>(R.id.brightnessBar)?.setOnSeekBarChangeListener(null)
        // The listener is attached after the initial progress is set, so that first value is not
        // applied again.
        view?.findViewById<SeekBar>(R.id.brightnessBar)?.setOnSeekBarChangeListener(
                object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                        // Applies brightness live on every change, including changes made in code.
                        setScreenBrightness(progress)
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                        // Applies the final value once more when the user lets go.
                        seekBar?.progress?.let { setScreenBrightness(it) }

                    }
                }
        )
    }

    fun setScreenBrightness(brightness: Int) {
        // Converts an integer percentage to the window's 0 to 1 scale; for example, 42 becomes
        // 0.42.
        val brightnessFloat = brightness.toFloat() / 100
        activity?.window?.let { changeScreenBrightness(it, brightnessFloat) }
    }

    override fun onActiveTTS(active: Boolean) {
        changedMode.onActiveTTS(active)
    }

    override fun onFontDysActivated(activated: Boolean) {
        changedMode.onFontDysActivated(activated)
    }

    override fun onSizeChanged(size: Int) {
        changedMode.onSizeChanged(size)
    }

    override fun onThemeChanged(themeMode: ThemeMode) {
        changedMode.onThemeChanged(themeMode)

    }

}
