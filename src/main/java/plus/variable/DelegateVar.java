package plus.variable;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import plus.util.NumHelper;

/**
 * 변수를 대리하는 인스턴스
 */
@SuppressWarnings({"EqualsWhichDoesntCheckParameterClass", "SerializableHasSerializationMethods", "NonFinalFieldReferenceInEquals", "CloneableImplementsClone", "DataFlowIssue", "MethodOverloadsMethodOfSuperclass", "CloneableClassWithoutClone"})
public class DelegateVar extends Number implements CharSequence {

    // Volatile, so a value set by update is seen by other threads that read it afterwards.
    private volatile Object obj;

    public DelegateVar(Object x) {
        // Unwrapping here means obj never holds a DelegateVar, so equals and hashCode compare only
        // the innermost values.
        x = unwrap(x);
        this.obj = x;
    }

    @Override
    @NotNull
    public final CharSequence subSequence(int start, int end) {
        return toString().subSequence(start, end);
    }

    @Override
    public final double doubleValue() {
        // intValue, longValue and floatValue all go through this double. Longs beyond 2^53 lose
        // precision, and NaN casts to 0.
        return NumHelper.doubleValue(obj);
    }

    @Override
    public final int length() {
        // Each CharSequence call rebuilds the string from the current value, so a concurrent
        // update can change length between calls.
        return toString().length();
    }

    @Override
    public final char charAt(int x) {
        return toString().charAt(x);
    }

    @Override
    public final int hashCode() {
        // A null value hashes to 0, but toString, and every CharSequence method, throws on null.
        return null == obj ? 0 : obj.hashCode();
    }

    @Override
    @NotNull
    public final String toString() {
        return obj.toString();
    }

    @Override
    public final boolean equals(Object x) {
        if (this == x) return true; // 주소가 같으면 같은 값임
        if (null == x || getClass() != x.getClass()) return false; // 타입이 다르면 같은 값이 아님
        DelegateVar that = (DelegateVar) x; // 위에서 null 체크가 됨
        return Objects.equals(obj, that.obj); // 보관 중인 값을 비교함
    }

    @Override
    public final int intValue() {
        // Casting truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
        return (int) doubleValue();
    }

    @Override
    public final long longValue() {
        return (long) doubleValue();
    }

    @Override
    public final float floatValue() {
        return (float) doubleValue();
    }

    /**
     * 객체를 교환하고 새 값을 반환함
     *
     * @param var 새 값 (DelegateVar 이면 내부 값으로 풀어냄)
     * @return 교환된 값
     */
    public Object update(Object var) {
        Object x = unwrap(var);
        this.obj = x;
        return x;
    }

    private static Object unwrap(Object x) {
        // 중첩된 DelegateVar 를 재귀적으로 풀어
        // 가장 안쪽의 값을 꺼냄
        return x instanceof DelegateVar ? unwrap(((DelegateVar) x).apply()) : x;
    }

    /**
     * 보관 중인 값을 반환함
     *
     * @return Object
     */
    public final Object apply() {
        return this.obj;
    }

}
