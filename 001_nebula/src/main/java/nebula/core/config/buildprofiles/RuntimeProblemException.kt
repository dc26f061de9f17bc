package nebula.core.config.buildprofiles

import nebula.core.compiler.RuntimeProblem

/** Carries a configuration [problem] up to where it is reported. */
class RuntimeProblemException(val problem: RuntimeProblem) : RuntimeException(problem.toString())
