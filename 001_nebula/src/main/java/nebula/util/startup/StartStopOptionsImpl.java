/*
 * Collects startup and shutdown settings through chained with-methods and serves them back through
 * getters, so one class acts as both the builder and the finished options. Callers get an instance
 * from StarterStopper.createOptionsBuilder, chain setters that each return this, then call build.
 * build creates a fresh instance and copies the configured fields into it. The built options keep
 * their own sets, so later builder calls leave them unchanged.
 */
package nebula.util.startup;

import com.intellij.util.containers.ContainerUtil;

import java.io.PrintStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import nebula.core.compiler.ProblemId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder and storage for startup and shutdown options.
 */
class StartStopOptionsImpl implements StarterStopper.StartStopOptionsBuilder, StarterStopper.StartStopOptions {
    /**
     * Starts as {ERROR}; withReportSeverity only adds to it, so ERROR is always reported whatever
     * else the caller requests.
     */
    private final Set<ProblemId.SeverityLevel> reportSeverity = new HashSet<>(Collections.singletonList(ProblemId.SeverityLevel.ERROR));

    private final Set<String> suppressedTests = new HashSet<>();

    private String targetLangCode;

    /**
     * VCS use and TeamCity-format output default to on; PDF, flat XML and the JCEF workaround
     * default to off.
     */
    private boolean useVcs = true;

    private boolean buildPdf = false;

    private boolean buildFlatXml = false;

    private boolean jcefWorkaround = false;

    private boolean outputTestForTeamCity = true;

    private String customFrontendAppUrl;

    private boolean needsFormattedOutput = false;

    /**
     * Captured when the instance is constructed, so a builder created early and built later keeps
     * the builder's creation time unless withStartTimestamp replaces it.
     */
    private Date startTimestamp = Calendar.getInstance().getTime();

    private Runnable beforeCompileHook;

    private PrintStream outputStream;

    /**
     * Boxed so that null means no choice was made; withForcedUniversalArchive can only set true or
     * false, never reset it to null.
     */
    private Boolean forceUniversalArchive;

    @NotNull
    private Set<String> enabledTextCheckers = new HashSet<>();

    @Override
    public Set<ProblemId.SeverityLevel> getReportSeverity() {
        return this.reportSeverity;
    }

    @Override
    public String getTargetLangCode() {
        return this.targetLangCode;
    }

    @Override
    public Set<String> getSuppressedTests() {
        // Returns the live set rather than a copy, so changes the caller makes to it show up in
        // this instance.
        return this.suppressedTests;
    }

    @Override
    public boolean isUseVcs() {
        return this.useVcs;
    }

    @Override
    public boolean buildPdf() {
        return this.buildPdf;
    }

    @Override
    public boolean buildFlatXml() {
        return this.buildFlatXml;
    }

    @Override
    public boolean isJcefWorkaround() {
        return this.jcefWorkaround;
    }

    @Override
    public boolean isOutputTestForTeamCity() {
        return this.outputTestForTeamCity;
    }

    @Override
    @Nullable
    public Boolean isForceUniversalArchive() {
        return this.forceUniversalArchive;
    }

    @Override
    public Date getStartTimestamp() {
        return this.startTimestamp;
    }

    @Override
    public Runnable getBeforeCompileHook() {
        return this.beforeCompileHook;
    }

    @NotNull
    @Override
    public PrintStream getOutputStream() {
        // The fallback is read on every call while no stream was given, so the default follows any
        // later System.setOut.
        return this.outputStream != null ? this.outputStream : System.out;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withReportSeverity(@NotNull final ProblemId.SeverityLevel severity) {
        this.reportSeverity.add(severity);
        return this;
    }

    @Nullable
    @Override
    public String getCustomFrontendAppUrl() {
        return this.customFrontendAppUrl;
    }

    @Override
    public boolean isTextCheckerEnabled(@NotNull final String id) {
        return this.enabledTextCheckers.contains(id);
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withCustomFrontendApp(@NotNull final String customFrontendAppUrl) {
        this.customFrontendAppUrl = customFrontendAppUrl;
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withOutputStream(@NotNull final PrintStream outputStream) {
        this.outputStream = outputStream;
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withSuppressedTests(@NotNull final Set<String> suppressedTests) {
        // Adds to what earlier calls supplied rather than replacing it; ids already present are
        // merged by the set.
        this.suppressedTests.addAll(suppressedTests);
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withSuppressedTests(@NotNull final ProblemId @NotNull... suppressedTests) {
        // Turns each ProblemId into its uniqueName so both overloads store the same string ids;
        // for example, two problems become two names in a new set handed to the Set overload.
        return this.withSuppressedTests(new HashSet<>(ContainerUtil.map(suppressedTests, ProblemId::uniqueName)));
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withTargetLangCode(@Nullable final String langCode) {
        this.targetLangCode = langCode;
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withVcsEnabled(final boolean useVcs) {
        this.useVcs = useVcs;
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withPdfBuildEnabled(final boolean buildPdf) {
        this.buildPdf = buildPdf;
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withBuildFlatXmlEnabled(final boolean buildFlatXml) {
        this.buildFlatXml = buildFlatXml;
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withForcedUniversalArchive(final boolean forceUniversalArchive) {
        this.forceUniversalArchive = forceUniversalArchive;
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withStartTimestamp(@NotNull final Date startTimestamp) {
        this.startTimestamp = startTimestamp;
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withBeforeCompileHook(@Nullable final Runnable hook) {
        this.beforeCompileHook = hook;
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withOutputStaticChecksInTeamCityFormat(final boolean outputStaticChecksInTeamCityFormat) {
        this.outputTestForTeamCity = outputStaticChecksInTeamCityFormat;
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withTextCheckerEnabled(@NotNull final String id, final boolean isEnabled) {
        // Order matters: a later call for the same id wins, and a later withoutTextCheckers
        // discards every id enabled here.
        if (isEnabled) this.enabledTextCheckers.add(id);
        else this.enabledTextCheckers.remove(id);
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withoutTextCheckers() {
        this.enabledTextCheckers.clear();
        return this;
    }

    @Override
    public StarterStopper.StartStopOptionsBuilder withJcefWorkaround() {
        // One-way switch: no builder method turns the workaround off again.
        this.jcefWorkaround = true;
        return this;
    }

    @Override
    public StarterStopper.StartStopOptions build() {
        // The copy starts with its own defaults, including ERROR in reportSeverity, which the
        // addAll below merges with the builder's levels.
        final StartStopOptionsImpl copy = new StartStopOptionsImpl();
        copy.beforeCompileHook = this.beforeCompileHook;
        copy.startTimestamp = this.startTimestamp;
        copy.customFrontendAppUrl = this.customFrontendAppUrl;
        copy.forceUniversalArchive = this.forceUniversalArchive;
        copy.needsFormattedOutput = this.needsFormattedOutput;
        // Stream, hook and date are shared by reference, so the built options hold the same
        // objects as the builder.
        copy.outputStream = this.outputStream;
        copy.outputTestForTeamCity = this.outputTestForTeamCity;
        copy.reportSeverity.addAll(this.reportSeverity);
        copy.startTimestamp = this.startTimestamp;
        copy.suppressedTests.addAll(this.suppressedTests);
        copy.targetLangCode = this.targetLangCode;
        copy.useVcs = this.useVcs;
        // Replaced with a new set instead of filled, because this field is not final like the
        // other two sets; this still keeps the copy independent of later builder changes.
        copy.enabledTextCheckers = new HashSet<>(this.enabledTextCheckers);
        copy.buildPdf = this.buildPdf;
        copy.buildFlatXml = this.buildFlatXml;
        copy.jcefWorkaround = this.jcefWorkaround;

        return copy;
    }
}
