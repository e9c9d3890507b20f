/*
 * A value key pairing an activity class name with a package name. Equality, hashing and the text
 * form are all built from both fields through Apache Commons Lang builders, so two keys holding
 * the same pair match in hash-based collections.
 */
package com.torteria.blokker.service;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class AppComponentKey {

    public String activityClassName;
    public String packageName;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // The exact-class check means a subclass instance never equals a base instance, which
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AppComponentKey that = (AppComponentKey) o;

        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(activityClassName, that.activityClassName);
        equalsBuilder.append(packageName, that.packageName);
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes both fields, in the same order that equals compares them, so equal keys give
        // equal hash codes; the builders accept null fields.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        hashCodeBuilder.append(activityClassName);
        hashCodeBuilder.append(packageName);
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("activityClassName", activityClassName);
        toStringBuilder.append("packageName", packageName);
        return toStringBuilder.toString();
    }
}
