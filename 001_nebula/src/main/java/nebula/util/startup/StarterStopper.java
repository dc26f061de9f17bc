package nebula.util.startup;

import java.io.PrintStream;
import java.util.Date;
import java.util.Set;

import nebula.core.compiler.ProblemId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Owns the run options and ends the run.
 */
public interface StarterStopper {
    StartStopOptions getOptions();

    void closeProjectAndExit(final int resultCode);

    /**
     * Options telling how certain aspects of a run are handled.
     */
    interface StartStopOptions {
        /** Severity levels of problems to be reported; ERROR is included by default. */
        Set<ProblemId.SeverityLevel> getReportSeverity();

        /** Selected target language code, or null if none is selected. */
        String getTargetLangCode();

        /** Set of suppressed test ids. */
        Set<String> getSuppressedTests();

        /** Whether VCS use is enabled. */
        boolean isUseVcs();

        /** Whether PDF will be built. */
        boolean buildPdf();

        /** Whether Flat XML export will be executed. */
        boolean buildFlatXml();

        /** Whether static check results are output in TeamCity format. */
        boolean isOutputTestForTeamCity();

        /** If present, tells whether the universal archive is forced. */
        @Nullable
        Boolean isForceUniversalArchive();

        /** Start timestamp of the build; defaults to the time the options were created. */
        Date getStartTimestamp();

        /** If set, called before compile starts. */
        Runnable getBeforeCompileHook();

        /** Provides the main output stream of the starter.
         * By default, System.out is returned. Can be overridden in `withOutputStream`. */
        @NotNull
        PrintStream getOutputStream();

        /** If present, points to a custom frontend application URL. */
        @Nullable
        String getCustomFrontendAppUrl();

        /** Tells whether the text checker with the given id is enabled. */
        boolean isTextCheckerEnabled(@NotNull final String id);

        /** Whether the JCEF workaround is enabled. */
        boolean isJcefWorkaround();
    }

    /** Fluent builder to help create an instance of the options. */
    interface StartStopOptionsBuilder {
        /**
         * Adds a level; ERROR stays in the set whatever is passed here.
         */
        StartStopOptionsBuilder withReportSeverity(@NotNull final ProblemId.SeverityLevel severity);

        StartStopOptionsBuilder withCustomFrontendApp(@NotNull final String customFrontendAppUrl);

        /**
         * Merges with ids from earlier calls instead of replacing them.
         */
        StartStopOptionsBuilder withSuppressedTests(@NotNull final Set<String> suppressedTests);

        /**
         * Each ProblemId is stored by its uniqueName, sharing one set with the string overload.
         */
        StartStopOptionsBuilder withSuppressedTests(@NotNull final ProblemId @NotNull... suppressedTests);

        StartStopOptionsBuilder withTargetLangCode(@Nullable final String langCode);

        StartStopOptionsBuilder withVcsEnabled(final boolean useVcs);

        StartStopOptionsBuilder withPdfBuildEnabled(final boolean buildPdf);

        StartStopOptionsBuilder withBuildFlatXmlEnabled(final boolean buildFlatXml);

        /**
         * After any call, isForceUniversalArchive returns non-null, even when false is passed.
         */
        StartStopOptionsBuilder withForcedUniversalArchive(final boolean forceUniversalArchive);

        StartStopOptionsBuilder withStartTimestamp(@NotNull final Date startTimestamp);

        StartStopOptionsBuilder withBeforeCompileHook(@Nullable final Runnable hook);

        StartStopOptionsBuilder withOutputStaticChecksInTeamCityFormat(final boolean outputStaticChecksInTeamCityFormat);

        StartStopOptionsBuilder withOutputStream(@NotNull final PrintStream outputStream);

        /**
         * Passing false removes the id; withoutTextCheckers removes all ids.
         */
        StartStopOptionsBuilder withTextCheckerEnabled(@NotNull final String id, final boolean isEnabled);

        StartStopOptionsBuilder withoutTextCheckers();

        /**
         * One-way: nothing in the builder turns the workaround off again.
         */
        StartStopOptionsBuilder withJcefWorkaround();

        /**
         * Returns an independent object; later builder calls do not affect it.
         */
        StartStopOptions build();
    }

    /** Creates a new options builder with default values. */
    @NotNull
    static StartStopOptionsBuilder createOptionsBuilder() {
        // Every call gives a fresh builder; its creation time becomes the default start timestamp.
        return new StartStopOptionsImpl();
    }
}
