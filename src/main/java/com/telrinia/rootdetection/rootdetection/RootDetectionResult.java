/*
 * Value object for one detection outcome: a rooted flag, a free-text description and the name of
 * the method that produced it. Static factories fill the three fields. Equality and hashing
 * compare all three fields and treat two nulls as equal.
 */
package com.telrinia.rootdetection.rootdetection;

public class RootDetectionResult {

    private boolean m_rooted;
    private String m_description;
    private String m_methodName;

    /**
     * Leaves the flag false and both strings null until the setters are called.
     */
    public RootDetectionResult() {
    }

    public RootDetectionResult(String methodName, boolean rooted, String description) {
        this.m_rooted = rooted;
        this.m_description = description;
        this.m_methodName = methodName;
    }

    public boolean isRooted() {
        return m_rooted;
    }

    public void setRooted(boolean rooted) {
        this.m_rooted = rooted;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        this.m_description = description;
    }

    public String getMethodName() {
        return m_methodName;
    }

    public void setMethodName(String methodName) {
        this.m_methodName = methodName;
    }

    /**
     * The factories without a method name leave it null, as the manager's unRooted() fallback
     * does.
     */
    public static RootDetectionResult rooted() {
        return new RootDetectionResult(null, true, null);
    }

    public static RootDetectionResult rooted(String methodName) {
        return new RootDetectionResult(methodName, true, null);
    }

    public static RootDetectionResult rooted(String methodName, String description) {
        return new RootDetectionResult(methodName, true, description);
    }

    public static RootDetectionResult unRooted() {
        return new RootDetectionResult(null, false, null);
    }

    public static RootDetectionResult unRooted(String methodName) {
        return new RootDetectionResult(methodName, false, null);
    }

    public static RootDetectionResult unRooted(String methodName, String description) {
        return new RootDetectionResult(methodName, false, description);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RootDetectionResult that = (RootDetectionResult) o;

        if (m_rooted != that.m_rooted) return false;
        // Null-safe comparison: a null description equals only another null description.
        if (m_description != null ? !m_description.equals(that.m_description) : that.m_description != null)
            return false;
        return m_methodName != null ? m_methodName.equals(that.m_methodName) : that.m_methodName == null;

    }

    @Override
    public int hashCode() {
        // Example: rooted() with both strings null gives 1, then 31*1+0 = 31, then 31*31+0 = 961;
        // unRooted() gives 0.
        int result = (m_rooted ? 1 : 0);
        result = 31 * result + (m_description != null ? m_description.hashCode() : 0);
        result = 31 * result + (m_methodName != null ? m_methodName.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Unset strings print as the text null inside the single quotes.
        return "RootDetectionResult{" +
                "m_rooted=" + m_rooted +
                ", m_description='" + m_description + '\'' +
                ", m_methodName='" + m_methodName + '\'' +
                '}';
    }
}
