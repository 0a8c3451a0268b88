/*
 * Shows a full-screen alarm over the lock screen, building its whole view tree in code from the
 * alarm's JSON record in AlarmStorage. It never changes alarm state itself: snooze and dismiss are
 * sent as broadcasts to AlarmActionReceiver. A launch goes through intent(), then onCreate or
 * onNewIntent, then loadIntent, which registers the instance in the shared `active` map and builds
 * either the ringing screen or the wake-verification screen. When missions are configured, up to
 * two run in order through missionIndex, and finishing the last one sends dismiss. Timers on the
 * shared main-thread handler and the sensor listener are torn down by cleanupMissionResources
 * before every new screen.
 */
package com.evlavio.ravand.alarm

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.evlavio.ravand.MainActivity

import java.text.Normalizer
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

import kotlin.math.sqrt
import kotlin.random.Random

import org.json.JSONArray
import org.json.JSONObject

class AlarmRingActivity : Activity() {

  companion object {
    private const val EXTRA_ALARM_ID = "alarm_id"
    private const val EXTRA_VERIFICATION = "is_verification"
    private const val HOLD_TO_DISMISS_MS = 4_000L
    private const val SECONDARY_BUTTON_TAG = "ravand_secondary_button"
    private const val STEP_MISSION_STALL_TIMEOUT_MS = 20_000L
    /**
     * Maps an alarm id to the instance currently showing it. Every removal uses remove(key,
     * value), so an older instance being destroyed cannot drop the entry of a newer instance for
     * the same id. finishActive hops to the UI thread for the removal, so the map is also read
     * from other threads.
     */
    private val active = ConcurrentHashMap<String, AlarmRingActivity>()

    /**
     * NEW_TASK allows launching from a non-activity context. With CLEAR_TOP plus SINGLE_TOP, an
     * instance already on top receives onNewIntent instead of a second screen being stacked over
     * it.
     */
    fun intent(context: Context, id: String, verification: Boolean = false): Intent {
      return Intent(context, AlarmRingActivity::class.java)
        .putExtra(EXTRA_ALARM_ID, id)
        .putExtra(EXTRA_VERIFICATION, verification)
        .addFlags(
          Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
    }

    /**
     * Does nothing when no instance is registered for the id. The conditional remove inside the
     * UI-thread block skips the entry if another instance has replaced it in the meantime.
     * finishAndRemoveTask also drops the task from recents.
     */
    fun finishActive(id: String) {
      val activity = active[id] ?: return
      activity.runOnUiThread {
        active.remove(id, activity)
        activity.finishAndRemoveTask()
      }
    }
  }

  /**
   * This one main-looper handler carries the hold-to-dismiss timer, the memory reveal timers and
   * the step watchdog. cleanupMissionResources clears all of its callbacks at once, so any delayed
   * work posted here must tolerate being cancelled whenever the screen changes.
   */
  private val handler = Handler(Looper.getMainLooper())
  private lateinit var alarmId: String
  private lateinit var root: LinearLayout
  /**
   * The runtime alarm record. It stays null until loadIntent reads it successfully, so readers
   * fall back to defaults.
   */
  private var alarm: JSONObject? = null
  private var verification = false
  /**
   * Holds at most two mission objects (see readMissions). missionIndex is the zero-based position
   * of the mission currently on screen.
   */
  private var missionItems: List<JSONObject> = emptyList()
  private var missionIndex = 0
  private var sensorManager: SensorManager? = null
  private var sensorListener: SensorEventListener? = null
  private var holdRunnable: Runnable? = null

  /**
   * Path inside the APK assets. loadRavandTypeface reads it when one of the lazy typefaces below
   * is first requested.
   */
  private val ravandFontAsset =
    "flutter_assets/assets/fonts/iranyekan_pro/IRANYekanPro-VF.ttf"
  /**
   * Both faces are built lazily, at the first styled view, with variation weights 400 and 600.
   */
  private val regularTypeface: Typeface by lazy {
    loadRavandTypeface(400, Typeface.DEFAULT)
  }
  private val semiboldTypeface: Typeface by lazy {
    loadRavandTypeface(600, Typeface.DEFAULT_BOLD)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    configureWindow()
    loadIntent(intent)
  }

  /**
   * setIntent makes getIntent return the newest launch. Cleanup runs before the rebuild so that
   * sensors or timers from the previous screen cannot fire into the new one.
   */
  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    cleanupMissionResources()
    loadIntent(intent)
  }

  /**
   * alarmId can still be uninitialised if the launch intent had no id, hence the check before
   * removing.
   */
  override fun onDestroy() {
    cleanupMissionResources()
    if (::alarmId.isInitialized) active.remove(alarmId, this)
    super.onDestroy()
  }

  /**
   * Only volume keys are intercepted, and every volume press is consumed, which keeps the system
   * volume from changing while ringing. Repeats, presses without an event and presses on the
   * verification screen do nothing. Example: a first press with the default "snooze" behaviour and
   * one snooze left sends a snooze; on a hard-wake alarm canSnooze is false, so the press is
   * simply swallowed.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
      return super.onKeyDown(keyCode, event)
    }
    if (event?.repeatCount != 0 || verification) {
      return true
    }
    val volumeButtonBehavior = alarm?.optString("volumeButtonBehavior", "snooze") ?: "snooze"
    if (volumeButtonBehavior == "snooze" && canSnooze(alarm)) {
      sendAction(AlarmActionReceiver.ACTION_SNOOZE)
    }
    return true
  }

  @SuppressLint("UseKtx")
  private fun configureWindow() {
    // API 27 and above use the activity methods; older versions need the equivalent window flags
    // to show over the lock screen and wake the display.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true)
      setTurnScreenOn(true)
    } else {
      @Suppress("DEPRECATION")
      window.addFlags(
        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
          WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
      )
    }
    // ADJUST_RESIZE shrinks the window when the keyboard opens, so the ScrollView from showRoot
    // can bring mission inputs into view.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    @Suppress("DEPRECATION")
    window.statusBarColor = Color.TRANSPARENT
    @Suppress("DEPRECATION")
    window.navigationBarColor = Color.TRANSPARENT
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      @Suppress("DEPRECATION")
      window.isNavigationBarContrastEnforced = false
    }
    // Lays content out behind the transparent system bars, so the gradient reaches the screen
    // edges.
    @Suppress("DEPRECATION")
    window.decorView.systemUiVisibility =
      View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
  }

  /**
   * Any missing piece ends the activity: no id, no runtime record, or a record not visible to the
   * active owner. The instance is added to `active` only after the visibility check, so a hidden
   * alarm is never registered.
   */
  private fun loadIntent(source: Intent) {
    val id = source.getStringExtra(EXTRA_ALARM_ID) ?: return finish()
    // A reused screen gives up the entry of the alarm it showed before.
    if (::alarmId.isInitialized) active.remove(alarmId, this)
    alarmId = id
    verification = source.getBooleanExtra(EXTRA_VERIFICATION, false)
    val current = AlarmStorage.runtimeAlarm(this, alarmId) ?: return finish()
    alarm = current
    if (!AlarmStorage.isVisibleForActiveOwner(this, current)) return finish()
    active[alarmId] = this
    missionItems = readMissions(current)
    if (verification) buildVerificationContent() else buildAlarmContent()
  }

  /**
   * Builds a fresh right-to-left column with the gradient of the current alarm's theme. The
   * hierarchy listener styles each direct child at the moment it is added. Because of that, a
   * button's tag and a text view's bold typeface must be set before addView; changing them
   * afterwards does not restyle the view.
   */
  private fun newRoot(): LinearLayout {
    return LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      gravity = Gravity.CENTER
      layoutDirection = View.LAYOUT_DIRECTION_RTL
      setPadding(dp(24), dp(58), dp(24), dp(30))
      background = GradientDrawable(
        GradientDrawable.Orientation.TL_BR,
        alarmGradient()
      )
      setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
        override fun onChildViewAdded(parent: View?, child: View?) {
          child?.let(::applyNativeStyle)
        }

        override fun onChildViewRemoved(parent: View?, child: View?) = Unit
      })
    }
  }

  /**
   * Rebuilds the ringing screen from scratch. snoozeMinutes is used only for the button label and
   * is clamped first: 45 gives 30 and 0 gives 1.
   */
  private fun buildAlarmContent() {
    cleanupMissionResources()
    val current = alarm ?: return
    val type = AlarmPresentation.typeLabel(current)
    val title = AlarmPresentation.title(current)
    val message = AlarmPresentation.message(current)
    val snoozeMinutes = current.optInt("snoozeMinutes", 5).coerceIn(1, 30)
    val hardWake = current.optBoolean("hardWake", false)
    root = newRoot()
    addClockHeader(type, title, message)

    // The linked-source button is offered only for non-private task, habit and medication alarms.
    val sourceType = current.optString("sourceType", "personal")
    val sourceId = current.optString("sourceId").trim()
    if ((sourceType == "task" || sourceType == "habit" || sourceType == "medication") && sourceId.isNotEmpty() && current.optString("privacyMode", "full") != "private") {
      root.addView(space(18))
      root.addView(Button(this).apply {
        text = if (current.optString("privacyMode", "full") == "private") {
          "باز کردن روند"
        } else {
          when (sourceType) {
            "task" -> "باز کردن کار"
            "habit" -> "باز کردن عادت"
            "medication" -> "باز کردن دارو"
            else -> "باز کردن روند"
          }
        }
        tag = SECONDARY_BUTTON_TAG
        textSize = 15f
        setOnClickListener { openLinkedSource(current) }
      }, LinearLayout.LayoutParams(MATCH_PARENT, dp(52)))
    }

    root.addView(space(30))
    // With missions configured, the start button takes the place of any dismiss button, so only
    // completing the missions can dismiss from this screen.
    if (missionItems.isNotEmpty()) {
      root.addView(TextView(this).apply {
        text = "برای خاموش کردن، ${missionItems.size} ماموریت کوتاه انجام بده."
        setTextColor(Color.argb(225, 255, 255, 255))
        textSize = 15f
        gravity = Gravity.CENTER
      })
      root.addView(space(12))
      root.addView(Button(this).apply {
        text = "شروع ماموریت${if (missionItems.size > 1) "\u200cها" else ""}"
        textSize = 17f
        setOnClickListener { startMissions() }
      }, LinearLayout.LayoutParams(MATCH_PARENT, dp(60)).apply { bottomMargin = dp(12) })
    }

    // canSnooze also returns false for hard-wake alarms, so a hard-wake check here and the one in
    // canSnooze both rule out the snooze button.
    if (!hardWake && canSnooze(current)) {
      root.addView(Button(this).apply {
        text = "چرت $snoozeMinutes دقیقه"
        tag = SECONDARY_BUTTON_TAG
        textSize = 16f
        setOnClickListener { sendAction(AlarmActionReceiver.ACTION_SNOOZE) }
      }, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)).apply { bottomMargin = dp(12) })
    }

    // With no missions, a hard-wake alarm gets the press-and-hold button and any other alarm gets
    // a one-tap dismiss.
    if (missionItems.isEmpty()) {
      if (hardWake) {
        root.addView(createHoldToDismissButton())
      } else {
        root.addView(Button(this).apply {
          text = "خاموش کردن"
          textSize = 17f
          setOnClickListener { sendAction(AlarmActionReceiver.ACTION_DISMISS) }
        }, LinearLayout.LayoutParams(MATCH_PARENT, dp(60)))
      }
    }
    showRoot()
  }

  /**
   * Both buttons pass verification = true explicitly, so the receiver can tell these actions apart
   * from those of a normal ring.
   */
  private fun buildVerificationContent() {
    cleanupMissionResources()
    root = newRoot()
    addClockHeader(
      "تأیید بیداری",
      "هنوز بیداری؟",
      "پنج دقیقه گذشت؛ فقط تأیید کن که بیداری 🌤️"
    )
    root.addView(space(30))
    root.addView(Button(this).apply {
      text = "۵ دقیقه دیگه"
      tag = SECONDARY_BUTTON_TAG
      textSize = 16f
      setOnClickListener {
        sendAction(AlarmActionReceiver.ACTION_SNOOZE, verification = true)
      }
    }, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)).apply { bottomMargin = dp(12) })
    root.addView(Button(this).apply {
      text = "بیدارم"
      textSize = 18f
      setOnClickListener {
        sendAction(AlarmActionReceiver.ACTION_DISMISS, verification = true)
      }
    }, LinearLayout.LayoutParams(MATCH_PARENT, dp(60)))
    showRoot()
  }

  /**
   * The clock text is the local time read once when the header is built. It is not refreshed while
   * the screen stays up.
   */
  private fun addClockHeader(typeText: String, titleText: String, hintText: String) {
    root.addView(TextView(this).apply {
      text = "روند  •  $typeText"
      setTextColor(Color.argb(190, 255, 255, 255))
      textSize = 12f
      gravity = Gravity.CENTER
      letterSpacing = 0.08f
    })
    root.addView(space(14))
    root.addView(TextView(this).apply {
      val timeLabel = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"))
      text = toPersianDigits(timeLabel)
      setTextColor(Color.WHITE)
      textSize = 68f
      // DEFAULT_BOLD marks the view as bold, so applyNativeStyle swaps it for the semibold face
      // when it is added.
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
      textDirection = View.TEXT_DIRECTION_LTR
      includeFontPadding = false
      startBreathingMotion(this)
    })
    root.addView(space(14))
    root.addView(TextView(this).apply {
      text = titleText
      setTextColor(Color.WHITE)
      textSize = 26f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
      maxLines = 2
    })
    root.addView(space(8))
    root.addView(TextView(this).apply {
      text = hintText
      setTextColor(Color.argb(210, 255, 255, 255))
      textSize = 15f
      gravity = Gravity.CENTER
      maxLines = 3
      setLineSpacing(0f, 1.25f)
    })
  }

  /**
   * Each call replaces the whole content view with a new ScrollView around the current root.
   * isFillViewport keeps short content centred on the full screen while still allowing scrolling
   * when the keyboard shrinks the window.
   */
  private fun showRoot() {
    setContentView(ScrollView(this).apply {
      isFillViewport = true
      overScrollMode = View.OVER_SCROLL_NEVER
      addView(root, ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    })
  }

  @SuppressLint("ClickableViewAccessibility")
  private fun createHoldToDismissButton(): Button {
    val button = Button(this)
    button.text = "برای خاموش کردن نگه دار"
    button.textSize = 17f
    val action = Runnable {
      button.text = "انجام شد"
      sendAction(AlarmActionReceiver.ACTION_DISMISS)
    }
    holdRunnable = action
    button.setOnTouchListener { _, event ->
      when (event.actionMasked) {
        MotionEvent.ACTION_DOWN -> {
          button.text = "۴ ثانیه نگه دار…"
          handler.postDelayed(action, HOLD_TO_DISMISS_MS)
        }
        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
          handler.removeCallbacks(action)
          button.text = "برای خاموش کردن نگه دار"
        }
      }
      true
    }
    button.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(60))
    return button
  }

  /**
   * Always restarts from the first mission. An empty list dismisses straight away.
   */
  private fun startMissions() {
    if (missionItems.isEmpty()) {
      sendAction(AlarmActionReceiver.ACTION_DISMISS)
      return
    }
    missionIndex = 0
    runCurrentMission()
  }

  /**
   * Cleanup runs before dispatch so the previous mission's sensor and timers stop. A missing or
   * unknown type runs as a math mission.
   */
  private fun runCurrentMission() {
    cleanupMissionResources()
    if (missionIndex >= missionItems.size) {
      sendAction(AlarmActionReceiver.ACTION_DISMISS)
      return
    }
    val current = missionItems[missionIndex]
    when (current.optString("type", "math")) {
      "steps" -> runStepsMission(current)
      "memory" -> runMemoryMission(current)
      "shake" -> runShakeMission(current)
      "typing" -> runTypingMission(current)
      else -> runMathMission(current)
    }
  }

  /**
   * Shows the mission screen immediately and returns the root so the caller can add its own
   * controls. Those later additions are still styled by the root's hierarchy listener. The counter
   * is one-based: index 0 of two missions reads "1 of 2".
   */
  private fun prepareMissionScreen(title: String, hint: String): LinearLayout {
    root = newRoot().apply { gravity = Gravity.CENTER_HORIZONTAL }
    root.addView(TextView(this).apply {
      text = "ماموریت ${missionIndex + 1} از ${missionItems.size}"
      setTextColor(Color.argb(190, 255, 255, 255))
      textSize = 14f
      gravity = Gravity.CENTER
    })
    root.addView(space(18))
    root.addView(TextView(this).apply {
      text = title
      setTextColor(Color.WHITE)
      textSize = 27f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
    })
    root.addView(space(8))
    root.addView(TextView(this).apply {
      text = hint
      setTextColor(Color.argb(215, 255, 255, 255))
      textSize = 16f
      gravity = Gravity.CENTER
    })
    root.addView(space(24))
    showRoot()
    return root
  }

  /**
   * With two missions, the first completion moves missionIndex to 1 and starts the second mission.
   * The next completion reaches 2 and sends dismiss.
   */
  private fun missionCompleted() {
    cleanupMissionResources()
    missionIndex += 1
    if (missionIndex >= missionItems.size) {
      sendAction(AlarmActionReceiver.ACTION_DISMISS)
    } else {
      runCurrentMission()
    }
  }

  /**
   * Only 1 or 5 questions are accepted as the target; any other value, such as 4, becomes 3.
   * completed and question live in locals that the nested functions capture, so they belong to
   * this screen only.
   */
  private fun runMathMission(mission: JSONObject) {
    val difficulty = mission.optString("difficulty", "medium")
    val target = mission.optInt("target", 3).takeIf { it == 1 || it == 5 } ?: 3
    var completed = 0
    var question = mathQuestion(difficulty)
    val container = prepareMissionScreen(
      "چند مسئله کوتاه",
      "برای خاموش شدن آلارم، پاسخ درست بده."
    )
    val progressText = TextView(this).apply {
      setTextColor(Color.WHITE)
      textSize = 15f
      gravity = Gravity.CENTER
    }
    val questionText = TextView(this).apply {
      setTextColor(Color.WHITE)
      textSize = 36f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
      textDirection = View.TEXT_DIRECTION_LTR
    }
    val answerInput = EditText(this).apply {
      inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED
      textDirection = View.TEXT_DIRECTION_LTR
      gravity = Gravity.CENTER
      textSize = 24f
      setTextColor(Color.WHITE)
      setHintTextColor(Color.argb(150, 255, 255, 255))
      hint = "پاسخ"
      setSingleLine(true)
    }
    val feedbackText = TextView(this).apply {
      textSize = 14f
      gravity = Gravity.CENTER
      setTextColor(Color.rgb(255, 210, 120))
    }

    fun refreshQuestion() {
      progressText.text = "${completed + 1} از $target"
      questionText.text = question.first
      answerInput.text.clear()
      feedbackText.text = ""
    }

    fun validateAnswer() {
      // Empty or non-numeric input parses to null, never equals the expected answer, and only
      // shows the retry message.
      val answer = answerInput.text.toString().trim().toIntOrNull()
      if (answer != question.second) {
        feedbackText.text = "درست نیست؛ یه بار دیگه امتحان کن."
        return
      }
      completed += 1
      if (completed >= target) missionCompleted()
      else {
        question = mathQuestion(difficulty)
        refreshQuestion()
      }
    }

    refreshQuestion()
    container.addView(progressText)
    container.addView(space(12))
    container.addView(questionText)
    container.addView(space(18))
    container.addView(answerInput, LinearLayout.LayoutParams(MATCH_PARENT, dp(62)))
    container.addView(space(8))
    container.addView(feedbackText)
    container.addView(space(12))
    container.addView(Button(this).apply {
      text = "بررسی پاسخ"
      setOnClickListener { validateAnswer() }
    }, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)))
  }

  /**
   * Returns the displayed text and the expected answer. Easy: first is 6..20 and second is
   * 1..first, so subtraction is never negative (12 − 12 = 0). Hard: factors 3..12 and an addend
   * 2..19, so the largest answer is (12 + 19) × 12 = 372. Any other difficulty value uses the
   * medium branch. The minus and times signs are display characters only.
   */
  private fun mathQuestion(difficulty: String): Pair<String, Int> {
    return when (difficulty) {
      "easy" -> {
        val first = Random.nextInt(6, 21)
        val second = Random.nextInt(1, first + 1)
        if (Random.nextBoolean()) "$first + $second" to (first + second)
        else "$first − $second" to (first - second)
      }
      "hard" -> {
        val first = Random.nextInt(3, 13)
        val second = Random.nextInt(3, 13)
        val third = Random.nextInt(2, 20)
        if (Random.nextBoolean()) "($first × $second) + $third" to (first * second + third)
        else "($first + $third) × $second" to ((first + third) * second)
      }
      else -> {
        if (Random.nextBoolean()) {
          val first = Random.nextInt(2, 13)
          val second = Random.nextInt(2, 13)
          "$first × $second" to (first * second)
        } else {
          val first = Random.nextInt(20, 81)
          val second = Random.nextInt(10, 51)
          "$first + $second" to (first + second)
        }
      }
    }
  }

  /**
   * The sequence length comes from "target", clamped to 3..10. The time the digits stay visible
   * depends on difficulty, and unknown values get the medium 2.5 s.
   */
  private fun runMemoryMission(mission: JSONObject) {
    val length = mission.optInt("target", 6).coerceIn(3, 10)
    val difficulty = mission.optString("difficulty", "medium")
    val displayMs = when (difficulty) {
      "easy" -> 3_200L
      "hard" -> 1_800L
      else -> 2_500L
    }
    var sequence = memorySequence(length)
    val container = prepareMissionScreen(
      "حافظه",
      "عدد را به خاطر بسپار؛ بعد از چند لحظه پنهان می\u200cشود."
    )
    val digitsText = TextView(this).apply {
      setTextColor(Color.WHITE)
      textSize = 40f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
      textDirection = View.TEXT_DIRECTION_LTR
    }
    val answerInput = EditText(this).apply {
      inputType = InputType.TYPE_CLASS_NUMBER
      textDirection = View.TEXT_DIRECTION_LTR
      gravity = Gravity.CENTER
      textSize = 24f
      setTextColor(Color.WHITE)
      setHintTextColor(Color.argb(150, 255, 255, 255))
      hint = "عدد را تایپ کن"
      setSingleLine(true)
      visibility = View.GONE
    }
    val feedbackText = TextView(this).apply {
      textSize = 14f
      gravity = Gravity.CENTER
      setTextColor(Color.rgb(255, 210, 120))
    }
    val submitButton = Button(this).apply {
      text = "بررسی"
      visibility = View.GONE
    }

    // Shows the digits and hides the input. After displayMs it masks the digits and reveals the
    // input and the button. The mask is always six dots, whatever the length.
    fun reveal() {
      answerInput.visibility = View.GONE
      submitButton.visibility = View.GONE
      answerInput.text.clear()
      feedbackText.text = ""
      digitsText.text = sequence
      handler.postDelayed({
        digitsText.text = "••••••"
        answerInput.visibility = View.VISIBLE
        submitButton.visibility = View.VISIBLE
        answerInput.requestFocus()
      }, displayMs)
    }

    // A wrong answer draws a new sequence and re-reveals it after 700 ms. Both this timer and the
    // mask timer are on the shared handler, so leaving the screen cancels them.
    submitButton.setOnClickListener {
      if (answerInput.text.toString().trim() == sequence) {
        missionCompleted()
      } else {
        feedbackText.text = "این نبود؛ یک دنباله تازه می\u200cبینی."
        sequence = memorySequence(length)
        handler.postDelayed({ reveal() }, 700)
      }
    }
    container.addView(digitsText)
    container.addView(space(18))
    container.addView(
      answerInput,
      LinearLayout.LayoutParams(MATCH_PARENT, dp(62))
    )
    container.addView(space(8))
    container.addView(feedbackText)
    container.addView(space(12))
    container.addView(submitButton, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)))
    reveal()
  }

  /**
   * The first digit is drawn from 1..9 and the rest from 0..9, so the number never has a leading
   * zero. For example, length 3 can give "407" but not "047".
   */
  private fun memorySequence(length: Int): String {
    return buildString {
      repeat(length) { index ->
        val minValue = if (index == 0) 1 else 0
        append(Random.nextInt(minValue, 10))
      }
    }
  }

  /**
   * The number of shakes is clamped to 5..100. Without an accelerometer, the screen shows a
   * continue button instead.
   */
  private fun runShakeMission(mission: JSONObject) {
    val target = mission.optInt("target", 30).coerceIn(5, 100)
    val container = prepareMissionScreen(
      "تکان دادن گوشی",
      "گوشی را با حرکت واضح و کنترل\u200cشده تکان بده."
    )
    val manager = sensorManager()
    val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    if (sensor == null) {
      showUnavailableSensorMission(
        container,
        "شتاب\u200cسنج این دستگاه در دسترس نیست."
      )
      return
    }
    var count = 0
    var lastShakeTime = 0L
    val countText = TextView(this).apply {
      text = "۰ از $target"
      setTextColor(Color.WHITE)
      textSize = 30f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
    }
    val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
      max = target
      progress = 0
    }
    container.addView(countText)
    container.addView(space(16))
    container.addView(progressBar, LinearLayout.LayoutParams(MATCH_PARENT, dp(12)))
    val listener = object : SensorEventListener {
      override fun onSensorChanged(event: SensorEvent) {
        // Dividing each axis by standard gravity makes the magnitude about 1 when the phone is at
        // rest. A reading above 2.25 counts as one shake, with at most one counted per 330 ms, so
        // 100 shakes take at least 33 s.
        val x = event.values[0] / SensorManager.GRAVITY_EARTH
        val y = event.values[1] / SensorManager.GRAVITY_EARTH
        val z = event.values[2] / SensorManager.GRAVITY_EARTH
        val gForce = sqrt((x * x + y * y + z * z).toDouble())
        val now = System.currentTimeMillis()
        if (gForce > 2.25 && now - lastShakeTime >= 330) {
          lastShakeTime = now
          count += 1
          countText.text = "$count از $target"
          progressBar.progress = count
          // missionCompleted unregisters this listener through cleanup, so no further events reach
          // the finished screen.
          if (count >= target) missionCompleted()
        }
      }

      override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }
    sensorListener = listener
    manager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
  }

  /**
   * The step target is clamped to 5..100. On API 29 and above the step sensors need the
   * activity-recognition permission; without it a continue button is offered instead.
   */
  private fun runStepsMission(mission: JSONObject) {
    val target = mission.optInt("target", 20).coerceIn(5, 100)
    val container = prepareMissionScreen(
      "چند قدم راه برو",
      "از جایت بلند شو و $target قدم بردار."
    )
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
      ContextCompat.checkSelfPermission(this, Manifest.permission.ACTIVITY_RECOGNITION) !=
      PackageManager.PERMISSION_GRANTED
    ) {
      showUnavailableSensorMission(
        container,
        "اجازه تشخیص حرکت فعال نیست؛ برای جلوگیری از گیر افتادن، می\u200cتوانی ادامه بدهی."
      )
      return
    }
    val manager = sensorManager()
    val detector = manager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR)
    val counter = manager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    // Step progress is kept in two counts: one from detector events and one from the counter,
    // relative to a baseline. completedSteps is the larger of the two and lastProgressTime feeds
    // the stall watchdog.
    var detectorSteps = 0
    var counterBaseline: Float? = null
    var counterProgressAtBaseline = 0
    var counterSteps = 0
    var completedSteps = 0
    var lastProgressTime = SystemClock.elapsedRealtime()
    var fallbackOffered = false
    if (detector == null && counter == null) {
      showUnavailableSensorMission(
        container,
        "سنسور شمارش قدم روی این دستگاه در دسترس نیست."
      )
      return
    }

    val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
      max = target
      progress = 0
    }
    val countText = TextView(this).apply {
      text = "۰ از $target قدم"
      setTextColor(Color.WHITE)
      textSize = 30f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
    }
    container.addView(countText)
    container.addView(space(16))
    container.addView(progressBar, LinearLayout.LayoutParams(MATCH_PARENT, dp(12)))

    // Progress only ever moves forward, so a lower reading from either source is ignored. Each
    // real increase also resets the stall timer.
    fun applyProgress(nextSteps: Int) {
      if (nextSteps <= completedSteps) return
      completedSteps = nextSteps
      lastProgressTime = SystemClock.elapsedRealtime()
      countText.text = "$completedSteps از $target قدم"
      progressBar.progress = completedSteps.coerceAtMost(target)
      if (completedSteps >= target) missionCompleted()
    }

    val listener = object : SensorEventListener {
      override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
          Sensor.TYPE_STEP_DETECTOR -> {
            // Each detector event counts at least one step, even when its value is missing or
            // zero.
            detectorSteps += event.values.firstOrNull()?.toInt()?.coerceAtLeast(1) ?: 1
            // Taking the maximum of the two sources, rather than their sum, stops steps from being
            // counted twice when both sensors report them.
            applyProgress(maxOf(detectorSteps, counterSteps))
          }
          Sensor.TYPE_STEP_COUNTER -> {
            val total = event.values.firstOrNull() ?: return
            val baseline = counterBaseline
            // The counter reports a running total; progress is measured from the first (or reset) reading.
            if (baseline == null || total < baseline) {
              counterBaseline = total
              // The new baseline carries current progress forward. Example: baseline 1000 set when
              // progress was 3; a later total of 1007 gives 3 + 7 = 10 steps.
              counterProgressAtBaseline = maxOf(detectorSteps, completedSteps)
              counterSteps = counterProgressAtBaseline
            } else {
              counterSteps = counterProgressAtBaseline + (total - baseline).toInt().coerceAtLeast(0)
            }
            applyProgress(maxOf(detectorSteps, counterSteps))
          }
        }
      }

      override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
    }
    // Either registration succeeding is enough. The counter call comes before `|| registered`, so
    // it is always attempted even when the detector succeeded.
    var registered = false
    if (detector != null) {
      registered = manager.registerListener(
        listener,
        detector,
        SensorManager.SENSOR_DELAY_FASTEST
      )
    }
    if (counter != null) {
      registered = manager.registerListener(
        listener,
        counter,
        SensorManager.SENSOR_DELAY_NORMAL
      ) || registered
    }
    if (!registered) {
      showUnavailableSensorMission(
        container,
        "سنسور قدم روی این دستگاه پاسخ نداد؛ برای جلوگیری از گیر افتادن، می\u200cتوانی ادامه بدهی."
      )
      return
    }
    sensorListener = listener
    // The first check runs after 20 s. If progress came within that window, it re-arms for the
    // remaining time, with a 500 ms minimum: last progress 15 s ago re-arms in 5 s. Once the
    // continue button has been offered the watchdog stops, but the listener stays registered, so
    // steps can still complete the mission.
    val watchdog = object : Runnable {
      override fun run() {
        if (fallbackOffered || completedSteps >= target || isFinishing || isDestroyed) return
        val idle = SystemClock.elapsedRealtime() - lastProgressTime
        if (idle >= STEP_MISSION_STALL_TIMEOUT_MS) {
          fallbackOffered = true
          showUnavailableSensorMission(
            container,
            "اگر شمارش قدم روی این دستگاه متوقف شده، می\u200cتوانی ادامه بدهی."
          )
        } else {
          handler.postDelayed(this, (STEP_MISSION_STALL_TIMEOUT_MS - idle).coerceAtLeast(500))
        }
      }
    }
    handler.postDelayed(watchdog, STEP_MISSION_STALL_TIMEOUT_MS)
  }

  /**
   * A missing or blank phrase falls back to the built-in sentence.
   */
  private fun runTypingMission(mission: JSONObject) {
    val phrase =
      mission.optString("phrase", "من بیدارم و آماده\u200cام").trim().ifEmpty { "من بیدارم و آماده\u200cام" }
    val container = prepareMissionScreen(
      "تایپ جمله",
      "جمله زیر را دقیق تایپ کن."
    )
    val phraseText = TextView(this).apply {
      text = phrase
      setTextColor(Color.WHITE)
      textSize = 23f
      typeface = Typeface.DEFAULT_BOLD
      gravity = Gravity.CENTER
    }
    val input = EditText(this).apply {
      inputType = InputType.TYPE_CLASS_TEXT
      gravity = Gravity.CENTER
      textSize = 20f
      setTextColor(Color.WHITE)
      setHintTextColor(Color.argb(150, 255, 255, 255))
      hint = "اینجا تایپ کن"
      imeOptions = EditorInfo.IME_ACTION_DONE
      setSingleLine(true)
    }
    val feedbackText = TextView(this).apply {
      textSize = 14f
      gravity = Gravity.CENTER
      setTextColor(Color.rgb(255, 210, 120))
    }
    container.addView(phraseText)
    container.addView(space(18))
    container.addView(input, LinearLayout.LayoutParams(MATCH_PARENT, dp(62)))
    container.addView(space(8))
    container.addView(feedbackText)
    container.addView(space(12))
    // Only the Done action or an Enter key validates; other editor actions return false and keep
    // their default handling.
    input.setOnEditorActionListener { _, actionId, event ->
      if (actionId != EditorInfo.IME_ACTION_DONE &&
        event?.keyCode != KeyEvent.KEYCODE_ENTER
      ) return@setOnEditorActionListener false
      validateTyping(input, phrase, feedbackText)
    }
    container.addView(Button(this).apply {
      text = "بررسی"
      setOnClickListener { validateTyping(input, phrase, feedbackText) }
    }, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)))
  }

  /**
   * The Boolean result is what the editor-action listener returns, so the event is consumed only
   * when the text matches.
   */
  private fun validateTyping(
    input: EditText,
    phrase: String,
    feedbackText: TextView
  ): Boolean {
    val typed = normalizeTyping(input.text.toString())
    val expected = normalizeTyping(phrase)
    if (typed == expected) {
      missionCompleted()
      return true
    }
    feedbackText.text = "جمله هنوز درست نیست؛ دوباره بررسی کن."
    return false
  }

  // Folds Arabic/Persian letter variants, joiners, diacritics, format characters,
  // punctuation and extra spacing so that equivalent input compares equal.
  private fun normalizeTyping(value: String): String {
    // NFKC runs first so that compatibility forms become plain letters before the letter folding.
    // Case is not folded, so "hello" does not match "Hello". Example: "Hello,  world!" becomes
    // "Hello world".
    return Normalizer.normalize(value, Normalizer.Form.NFKC)
      .replace('\u064A', '\u06CC') // ARABIC YEH -> FARSI YEH
      .replace('\u0649', '\u06CC') // ALEF MAKSURA -> FARSI YEH
      .replace('\u0643', '\u06A9') // KAF -> KEHEH
      .replace('\u0629', '\u0647') // TEH MARBUTA -> HEH
      .replace('\u06C0', '\u0647') // HEH WITH YEH ABOVE -> HEH
      .replace('\u200C', ' ') // ZWNJ
      .replace('\u200D', ' ') // ZWJ
      .replace('\u200E', ' ') // LRM
      .replace('\u200F', ' ') // RLM
      .replace('\u061C', ' ') // ALM
      .replace(Regex("[\\u064B-\\u065F\\u0670\\u0640]"), "")
      .replace(Regex("[\\p{Cf}]"), "")
      .replace(Regex("[\\p{P}\\p{S}]"), " ")
      .replace(Regex("\\s+"), " ")
      .trim()
  }

  /**
   * The continue button counts the mission as done, so a missing or silent sensor cannot trap the
   * user on this screen.
   */
  private fun showUnavailableSensorMission(container: LinearLayout, message: String) {
    container.addView(TextView(this).apply {
      text = message
      setTextColor(Color.argb(220, 255, 255, 255))
      textSize = 16f
      gravity = Gravity.CENTER
    })
    container.addView(space(18))
    container.addView(Button(this).apply {
      text = "ادامه"
      setOnClickListener { missionCompleted() }
    }, LinearLayout.LayoutParams(MATCH_PARENT, dp(56)))
  }

  /**
   * Caches the service on first use. Cleanup relies on the cached field to unregister the
   * listener.
   */
  private fun sensorManager(): SensorManager {
    sensorManager?.let { return it }
    return (getSystemService(Context.SENSOR_SERVICE) as SensorManager).also {
      sensorManager = it
    }
  }

  /**
   * Clears every pending handler callback, including the hold timer, the memory timers and the
   * step watchdog, then unregisters the current sensor listener. A failure while unregistering is
   * swallowed so cleanup always finishes.
   */
  private fun cleanupMissionResources() {
    handler.removeCallbacksAndMessages(null)
    holdRunnable = null
    sensorListener?.let { listener -> runCatching { sensorManager?.unregisterListener(listener) } }
    sensorListener = null
  }

  /**
   * A null record or a hard-wake alarm never snoozes. A negative maxSnoozes counts as 0, which
   * disables snoozing. Example: maxSnoozes 2 with two snoozes already stored returns false.
   */
  private fun canSnooze(current: JSONObject?): Boolean {
    if (current == null || current.optBoolean("hardWake", false)) return false
    val max = current.optInt("maxSnoozes", 2).coerceAtLeast(0)
    return max > 0 && AlarmStorage.snoozeCount(this, alarmId) < max
  }

  /**
   * Sends an explicit broadcast to AlarmActionReceiver carrying the alarm id and the verification
   * flag, which defaults to the current screen's mode. The activity does not finish itself here.
   */
  private fun sendAction(action: String, verification: Boolean = this.verification) {
    sendBroadcast(Intent(this, AlarmActionReceiver::class.java).apply {
      setAction(action)
      putExtra(EXTRA_ALARM_ID, alarmId)
      putExtra(EXTRA_VERIFICATION, verification)
    })
  }

  /**
   * The pending source is stored before dismissing, and the main activity is opened afterwards, so
   * it can read the stored source.
   */
  private fun openLinkedSource(current: JSONObject) {
    AlarmStorage.setPendingSourceOpen(this, current)
    sendAction(AlarmActionReceiver.ACTION_DISMISS)
    startActivity(Intent(this, MainActivity::class.java).addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK or
        Intent.FLAG_ACTIVITY_CLEAR_TOP or
        Intent.FLAG_ACTIVITY_SINGLE_TOP
    ))
  }

  /**
   * The Button and EditText branches have to come before the TextView branch, because both types
   * are TextViews and `when` takes the first match. Other views, such as Space and ProgressBar,
   * are left unchanged. Buttons tagged SECONDARY_BUTTON_TAG get the translucent outlined style;
   * all other buttons are solid.
   */
  private fun applyNativeStyle(view: View) {
    when (view) {
      is Button -> {
        val secondary = view.tag == SECONDARY_BUTTON_TAG
        view.isAllCaps = false
        view.typeface = semiboldTypeface
        view.gravity = Gravity.CENTER
        view.setPadding(dp(18), 0, dp(18), 0)
        view.setTextColor(if (secondary) Color.WHITE else Color.rgb(9, 48, 45))
        view.background = GradientDrawable().apply {
          cornerRadius = dp(18).toFloat()
          setColor(if (secondary) Color.argb(32, 255, 255, 255) else Color.rgb(239, 250, 247))
          if (secondary) setStroke(dp(1), Color.argb(90, 255, 255, 255))
        }
        view.stateListAnimator = null
      }

      is EditText -> {
        view.typeface = regularTypeface
        view.setPadding(dp(16), 0, dp(16), 0)
        view.background = GradientDrawable().apply {
          cornerRadius = dp(16).toFloat()
          setColor(Color.argb(30, 255, 255, 255))
          setStroke(dp(1), Color.argb(80, 255, 255, 255))
        }
      }

      is TextView -> {
        // Views already set to a bold typeface get the semibold face; all others get regular.
        view.typeface = if (view.typeface?.isBold == true) semiboldTypeface else regularTypeface
        view.includeFontPadding = false
      }
    }
  }

  /**
   * On API 26 and above it tries the variable font with the requested weight axis. If that fails,
   * or on older versions, it loads the asset as a static font, so both weights come out the same
   * face. If that also fails, it returns the given fallback.
   */
  private fun loadRavandTypeface(weight: Int, fallback: Typeface): Typeface {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val variableTypeface = runCatching {
        Typeface.Builder(assets, ravandFontAsset)
          .setFontVariationSettings("'wght' $weight, 'dots' 1")
          .build()
      }.getOrNull()
      if (variableTypeface != null) return variableTypeface
    }
    return runCatching { Typeface.createFromAsset(assets, ravandFontAsset) }.getOrNull()
      ?: fallback
  }

  /**
   * One cycle scales the view up by 2.5% and back while it brightens from 0.92 alpha. It lasts 2.8
   * s after a 180 ms delay and restarts itself on end until the activity is finishing or
   * destroyed.
   */
  private fun startBreathingMotion(view: View) {
    val scaleX = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f, 1.025f, 1f)
    val scaleY = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f, 1.025f, 1f)
    val alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0.92f, 1f, 0.92f)
    AnimatorSet().apply {
      playTogether(scaleX, scaleY, alpha)
      duration = 2_800L
      startDelay = 180L
      interpolator = AccelerateDecelerateInterpolator()
      addListener(object : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
          if (!isFinishing && !isDestroyed) startBreathingMotion(view)
        }
      })
      start()
    }
  }

  /**
   * A missing or unrecognised visualTheme gets the default palette in the else branch. It reads
   * `alarm`, so newRoot must run after loadIntent has set it.
   */
  private fun alarmGradient(): IntArray {
    return when (alarm?.optString("visualTheme", "dawn") ?: "dawn") {
      "night" -> intArrayOf(
        Color.rgb(10, 16, 36),
        Color.rgb(32, 42, 85),
        Color.rgb(16, 22, 47)
      )
      "focus" -> intArrayOf(
        Color.rgb(38, 21, 45),
        Color.rgb(84, 52, 79),
        Color.rgb(28, 21, 38)
      )
      "mist" -> intArrayOf(
        Color.rgb(38, 54, 58),
        Color.rgb(69, 97, 93),
        Color.rgb(30, 43, 49)
      )
      else -> intArrayOf(
        Color.rgb(7, 24, 31),
        Color.rgb(10, 67, 61),
        Color.rgb(10, 34, 43)
      )
    }
  }

  /**
   * Replaces each ASCII digit with the Persian digit at the same index and leaves other characters
   * alone, so "07:30" keeps its colon.
   */
  private fun toPersianDigits(value: String): String {
    val latin = "0123456789"
    val persian = "۰۱۲۳۴۵۶۷۸۹"
    var result = value
    for (index in latin.indices) {
      result = result.replace(latin[index], persian[index])
    }
    return result
  }

  /**
   * Only indexes 0 and 1 are read, and entries that are not objects are skipped. Example: [object,
   * 5, object] yields just the first object.
   */
  private fun readMissions(current: JSONObject): List<JSONObject> {
    val array = current.optJSONArray("missions") ?: JSONArray()
    val result = ArrayList<JSONObject>()
    for (index in 0 until minOf(array.length(), 2)) {
      array.optJSONObject(index)?.let { result.add(it) }
    }
    return result
  }

  /**
   * A one-pixel-wide gap whose height is given in dp.
   */
  private fun space(height: Int): Space {
    return Space(this).apply {
      layoutParams = LinearLayout.LayoutParams(1, dp(height))
    }
  }

  /**
   * The result is truncated, not rounded: with density 2.75, dp(58) gives 159.5, which becomes
   * 159.
   */
  private fun dp(value: Int): Int {
    return (value * resources.displayMetrics.density).toInt()
  }
}
