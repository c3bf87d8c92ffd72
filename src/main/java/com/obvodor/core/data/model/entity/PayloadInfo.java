/*
 * Abstract base type with no members that makes subclasses Java-serializable.
 */
package com.obvodor.core.data.model.entity;

import java.io.Serializable;

public abstract class PayloadInfo implements Serializable {
}
