/*
 * Describes the `.ds` script language as fixed data for other code to read: the commands with
 * their subject and options, the options every command shares, value functions, renamed commands,
 * statement keywords, block keywords, selectors, and the methods of `file(…)` and `read(…)`. The
 * vals are built once, top to bottom, when the object is first used. The functions build a new
 * list or set on every call. entries() joins the two sources of statement names into one list:
 * first the commands in their list order, then the keywords under the category "keyword". The
 * three random functions live in one private list, which functionDocs appends to its own list and
 * typeFunctions returns unchanged.
 */
package ge.devtool.app.e2e.engine.ds

/** The `.ds` language as plain data: commands, options, selectors, functions and methods. */
object DsCatalog {
    /**
     * One option object shared by tapOn and longPressOn, so both commands show the same name, type
     * and description. It must stay declared above commands. An object's property initializers run
     * in declaration order, and commands reads this value while its own list is built. Because
     * DsOptionDoc is a data class, separate copies would also compare equal. Sharing the one
     * object keeps the wording in a single place.
     */
    private val within = DsOptionDoc("within", "element", "Only looks inside this element")

    /**
     * Each entry gives name, description, category and example by position, then the named fields.
     * subject is the phrase for the unnamed argument. subjectNames lets that argument be written
     * by name, as in launchApp(appId = …). subjectOptional marks commands such as stopApp() that
     * run without it. subjectOption names the option that a further unnamed argument fills: in
     * swipe("Gallery", left), "Gallery" is the element and left becomes direction. Each example is
     * either a raw string cut to the margin by trimIndent or lines joined with \n. entries() hands
     * the commands out in the order of this list.
     */
    val commands: List<DsCommandDoc> = listOf(
        DsCommandDoc(
            "launchApp", "Starts the app", "app",
            """
            launchApp("com.example.shop")
            launchApp("com.example.shop", clearState = true, keepFiles = ["settings.json"])
            launchApp(androidAppId = "com.example.shop", iosAppId = "com.example.Shop")
            launchApp("com.example.shop").keepFiles("settings.json")
            """.trimIndent(),
            subject = "app id", subjectNames = listOf("appId"),
            options = listOf(
                DsOptionDoc("androidAppId", "text", "The app id on Android"),
                DsOptionDoc("iosAppId", "text", "The app id on iOS"),
                DsOptionDoc("clearState", "true or false", "Whether the app's data is cleared first", default = "false"),
                DsOptionDoc("keepFiles", "list of text", "Files of the app that survive clearing its data"),
                DsOptionDoc("permissions", "args(permission = true or false, …)", "Permissions granted or denied at launch"),
                DsOptionDoc("arguments", "args(name = text, …)", "Launch arguments handed to the app"),
            ),
        ),
        DsCommandDoc(
            "stopApp", "Stops the app", "app", "stopApp()\nstopApp(\"com.example.shop\")",
            subject = "app id", subjectOptional = true, subjectNames = listOf("appId"),
        ),
        DsCommandDoc(
            "clearState", "Clears the app's data", "app", "clearState()\nclearState(\"com.example.shop\")",
            subject = "app id", subjectOptional = true, subjectNames = listOf("appId"),
        ),
        DsCommandDoc(
            "setPermissions", "Grants or denies permissions of the app", "app",
            "setPermissions(camera = true, location = false)",
        ),
        DsCommandDoc(
            "tapOn", "Taps an element", "element",
            """
            tapOn("Login")
            tapOn(text("Next").below("Name"))
            tapOn("Item", index = 2)
            """.trimIndent(),
            subject = "element", subjectNames = listOf("element"),
            options = listOf(
                DsOptionDoc("index", "whole number", "Which of the matching elements, from 0", default = "0"),
                DsOptionDoc("repeat", "whole number", "How many times to tap", default = "1"),
                within,
            ),
        ),
        DsCommandDoc(
            "doubleTapOn", "Taps an element or a point of the screen twice", "element",
            "doubleTapOn(\"Photo\")\ndoubleTapOn(point(50%, 40%))",
            subject = "element or point(x, y)",
        ),
        DsCommandDoc(
            "longPressOn", "Presses an element or a point and holds it", "element",
            "longPressOn(\"Photo\")\nlongPressOn(\"Photo\", duration = 2s)",
            subject = "element", subjectNames = listOf("element"), acceptsPoint = true,
            options = listOf(DsOptionDoc("duration", "duration (500ms, 10s)", "How long to hold", default = "1s"), within),
        ),
        DsCommandDoc(
            "swipe", "Swipes on an element, or across the screen", "element",
            "swipe(direction = up)\nswipe(\"Gallery\", left)",
            subject = "element or point(x, y)", subjectOptional = true, subjectNames = listOf("element"),
            subjectOption = "direction",
            options = listOf(
                DsOptionDoc("direction", "word", "Where the finger moves", listOf("up", "down", "left", "right"), required = true),
                DsOptionDoc("distance", "percent", "How far the finger moves, in percent of the screen", default = "50%"),
            ),
        ),
        DsCommandDoc(
            "tap", "Taps the element found by the selectors chained after it", "element",
            "tap.below(\"Email\").type(\"alice@example.com\")",
        ),
        DsCommandDoc(
            "type", "Types a text into the focused field", "input",
            "type(\"alice@example.com\")\ntype(randomEmail())",
            subject = "text or value", subjectNames = listOf("text"),
        ),
        DsCommandDoc(
            "keyboard", "Uses the on-screen keyboard", "input",
            "keyboard().press(\"Enter\")\nkeyboard().hide()",
        ),
        DsCommandDoc(
            "assertThat", "Fails the flow unless the value is true", "assert",
            "assertThat(visible(\"Welcome\"))\nassertThat(textOf(\"Total\") == \"3 items\")",
            subject = "true or false",
        ),
        DsCommandDoc(
            "wait", "Waits for a time, or until a text is on screen", "flow",
            "wait(2s)\nwait(\"Loading done\")",
            subject = "duration (500ms, 10s)", subjectExamples = listOf("2s"),
            options = listOf(DsOptionDoc("forAny", "element or list of elements", "Stops waiting once one of these is on screen")),
        ),
        DsCommandDoc(
            "use", "Runs the following steps with a param profile", "flow", "use(\"staging\")",
            subject = "profile", subjectNames = listOf("profile"),
        ),
        DsCommandDoc("val", "Gives a value a name", "flow", "val user = \"alice\"\ntapOn(user)"),
        DsCommandDoc(
            "if", "Steps that run when the condition is true", "flow",
            "if (visible(\"Allow\")) {\n    tapOn(\"Allow\")\n}",
            subject = "true or false",
        ),
        DsCommandDoc(
            "forEach", "Steps that run for every element that matches", "flow",
            "forEach(\"Delete\") {\n    tapOn(\"Delete\")\n}",
            subject = "element",
        ),
        DsCommandDoc(
            "read", "Reads a file of the app", "file",
            "read(\"logs/app.log\")\nassertThat(read(\"logs/app.log\").contains(\"Signed in\"))",
            subject = "file",
        ),
        DsCommandDoc(
            "file", "A file of the app, to check with its methods", "file",
            "file(\"cache/db.sqlite\").exists()\nassertThat(file(\"cache/db.sqlite\").exists())",
            subject = "file",
        ),
        DsCommandDoc(
            "addMedia", "Adds a picture or video to the device's gallery", "device", "addMedia(\"photos/cat.jpg\")",
            subject = "file", options = listOf(DsOptionDoc("albums", "list", "Albums the media is put in")),
        ),
        DsCommandDoc(
            "pushFile", "Copies a file of this computer to the device", "device",
            "pushFile(\"fixtures/data.json\", to = \"Documents/data.json\")",
            subject = "file", options = listOf(DsOptionDoc("to", "text", "Path of the copy on the device")),
        ),
        DsCommandDoc(
            "setLocation", "Sets the device's location", "device",
            "setLocation(41.7151, 44.8271)\nsetLocation(latitude = 41.7151, longitude = 44.8271)",
            subject = "latitude, longitude", subjectNames = listOf("latitude", "longitude"),
            options = listOf(DsOptionDoc("accuracy", "number", "How exact the location is, in metres", default = "5")),
        ),
        DsCommandDoc(
            "setOrientation", "Turns the device", "device", "setOrientation(landscape)",
            subject = "word", subjectValues = listOf("portrait", "landscape"),
        ),
        DsCommandDoc("setAirplaneMode", "Turns airplane mode on or off", "device", "setAirplaneMode(true)", subject = "true or false"),
        DsCommandDoc(
            "setWifi", "Turns Wi-Fi on or off", "device", "setWifi(false)",
            subject = "true to turn it on, false to turn it off",
        ),
        DsCommandDoc("back", "Presses the back button", "device", "back"),
    )

    /** Options every command takes. */
    val commonOptions: List<DsOptionDoc> = listOf(
        DsOptionDoc("timeout", "duration (500ms, 10s)", "How long to wait for the element", default = "5s"),
        DsOptionDoc("optional", "true or false", "Whether the flow goes on when the step fails", default = "false"),
    )

    // Functions that make up a text to type.
    private val randomFunctions = listOf(
        DsFunctionDoc("randomEmail", "", "A new random e-mail address"),
        DsFunctionDoc("randomName", "", "A random person's name"),
        DsFunctionDoc("randomText", "", "A few random letters"),
    )

    /** Functions that give a value. */
    val functionDocs: List<DsFunctionDoc> = listOf(
        DsFunctionDoc("date", "format", "Today's date in the format, such as dd/MM/yyyy"),
        DsFunctionDoc("day", "", "Today's day of the month"),
        DsFunctionDoc("month", "", "This month's number"),
        DsFunctionDoc("year", "", "This year"),
        DsFunctionDoc("textOf", "element", "The text of an element"),
        DsFunctionDoc("numberOf", "element", "The number an element shows"),
        DsFunctionDoc("visible", "element", "Whether the element is on screen"),
        DsFunctionDoc("notVisible", "element", "Whether the element is not on screen"),
        DsFunctionDoc("read", "file", "The text of a file of the app"),
        DsFunctionDoc("file", "file", "A file of the app"),
        DsFunctionDoc("qrImageFrom", "text, size", "A QR code image of the text, for the camera"),
    ) + randomFunctions

    /** Old command names and the names that replace them. */
    val oldNames: Map<String, String> = mapOf("tapOnText" to "tapOn", "inputText" to "type", "assertVisible" to "assertThat")

    /** Statement keywords that are no commands. */
    fun keywords(): Set<String> = setOf("fun", "else", "scope", "retry")

    /** Every name that may start a statement: the commands, then the keywords. */
    fun entries(): List<DsCatalogEntry> =
        commands.map { DsCatalogEntry(it.name, true, it.category) } + keywords().map { DsCatalogEntry(it, false, "keyword") }

    /**
     * Lists the keywords that open a `{ … }` block. if and forEach are also commands with the same
     * descriptions, and retry is among keywords(). So code that merges this list with commands or
     * entries() meets if and forEach twice unless it removes repeats. blockCommands() names only
     * if and forEach, the block keywords that are also commands, and leaves retry out. A new list
     * is built on each call.
     */
    fun blockKeywords(): List<DsKeywordDoc> = listOf(
        DsKeywordDoc("if", "Steps that run when the condition is true"),
        DsKeywordDoc("forEach", "Steps that run for every element that matches"),
        DsKeywordDoc("retry", "Steps that run again when one of them fails"),
    )

    /** Commands written with a `{ … }` block. */
    fun blockCommands(): Collection<String> = setOf("if", "forEach")

    /**
     * Entries with isModifier false start an element lookup, such as text("Next"). Entries with
     * isModifier true are chained after one with a dot, as in text("Next").below("Name") from the
     * tapOn example. params is the argument phrase shown to the reader and is never parsed here:
     * "\"…\"" stands for one quoted text, "x, y" for two coordinates, an empty phrase for no
     * argument, and "0" for a sample index. permission is flagged isHidden, and its description
     * places it in a condition rather than among the element lookups. A caller reads the selectors
     * in the order given here.
     */
    fun selectors(): List<SelectorDoc> = listOf(
        SelectorDoc("text", "\"…\"", "The element showing exactly this text"),
        SelectorDoc("contains", "\"…\"", "The element whose text contains this"),
        SelectorDoc("label", "\"…\"", "The element with this accessibility label"),
        SelectorDoc("id", "\"…\"", "The element with this id"),
        SelectorDoc("point", "x, y", "A point of the screen, in pixels or percent"),
        SelectorDoc("below", "element", "The match below this element", isModifier = true),
        SelectorDoc("above", "element", "The match above this element", isModifier = true),
        SelectorDoc("leftOf", "element", "The match left of this element", isModifier = true),
        SelectorDoc("rightOf", "element", "The match right of this element", isModifier = true),
        SelectorDoc("index", "0", "The match with this index, from 0", isModifier = true),
        SelectorDoc("enabled", "", "Only a match that is enabled", isModifier = true),
        SelectorDoc("permission", "permission", "A permission's state, in a condition", isHidden = true),
    )

    /** Methods of `file(…)`. */
    fun fileMethods(): List<CatalogEntry> = listOf(
        CatalogEntry("exists", "", "Whether the file is there"),
        CatalogEntry("isEmpty", "", "Whether the file is empty"),
    )

    /** Methods of `read(…)`. */
    fun readMethods(): List<CatalogEntry> = listOf(
        CatalogEntry("contains", "text", "Whether the file's text contains this"),
        CatalogEntry("matches", "pattern", "Whether the file's text matches this pattern"),
    )

    /** Functions whose value `type` types. */
    fun typeFunctions(): List<DsFunctionDoc> = randomFunctions
}
