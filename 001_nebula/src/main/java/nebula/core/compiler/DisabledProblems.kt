/*
 * Lists problem IDs from the content, internal, markup, property bundle, reference, shortcut and
 * visual aid groups that, as the array's name states, are disabled for external users; the array
 * is only declared here, and the code that reads it is elsewhere.
 */
package nebula.core.compiler

val problemsDisabledForExternalUsers = arrayOf<ProblemId>(
    ProblemId.Content.CTT001,
    ProblemId.Internal.INT008,
    ProblemId.Markup.MRK004,
    ProblemId.Markup.MRK020,
    ProblemId.Markup.MRK022,
    ProblemId.PropertyBundle.PTY001,
    ProblemId.PropertyBundle.PTY002,
    ProblemId.PropertyBundle.PTY003,
    ProblemId.PropertyBundle.PTY004,
    ProblemId.PropertyBundle.PTY005,
    ProblemId.PropertyBundle.PTY006,
    ProblemId.PropertyBundle.PTY007,
    ProblemId.Reference.REF008,
    ProblemId.Shortcut.SCT001,
    ProblemId.Shortcut.SCT002,
    ProblemId.Shortcut.SCT003,
    ProblemId.Shortcut.SCT004,
    ProblemId.Shortcut.SCT005,
    ProblemId.Shortcut.SCT006,
    ProblemId.Shortcut.SCT007,
    ProblemId.Shortcut.SCT008,
    ProblemId.Shortcut.SCT009,
    ProblemId.Shortcut.SCT011,
    ProblemId.VisualAid.VIS011
)
