package nebula.core.model;

/** A marker interface that specific things derive from */
public interface ModelTextRepresentation {}
