package org.jboss.logmanager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A map of loggers that can be garbage-collected if there are no other hard references to the logger values.
 * A strong reference to the logger keys are retained even if there are no hard references to the values.
 */
@SuppressWarnings({ "JavaDoc" })
public final class LoggerMap<T> implements ConcurrentMap<String, T> {
    // A plain HashMap, so every access goes through the read or write lock below. Keys stay
    // strongly held, and an entry whose value was collected stays until remove, putIfAbsent or
    // clear touches it.
    private final Map<String, ValueRef<T>> delegate = new HashMap<String, ValueRef<T>>();
    private final Lock readLock;
    private final Lock writeLock;

    public LoggerMap() {
        // Reads such as get and size can run together, while every change to the map holds the
        // exclusive write lock.
        final ReadWriteLock lock = new ReentrantReadWriteLock();
        readLock = lock.readLock();
        writeLock = lock.writeLock();
    }

    /**
     * A weak-reference value which can be used for equality comparisons with other values.
     *
     * @param <T> the type of data which is referenced
     */
    private static final class ValueRef<T> extends WeakReference<T> {
        public ValueRef(final T obj) {
            super(obj);
        }

        @SuppressWarnings({ "EqualsWhichDoesntCheckParameterClass" }) //NOSONAR
        public boolean equals(final Object obj) {
            // Equality is referent identity, not equals(). So containsValue finds an entry only if
            // it holds that exact object. Two cleared references also compare equal, since both
            // return null.
            return ((ValueRef<?>) obj).get() == get();
        }
    }

    /**
     * {@inheritDoc}  This implementation will attempt to remove or replace garbage-collected values.
     */
    public T putIfAbsent(final String key, final T value) {
        // A null referent is how a collected value is recognised, so a null value could not be
        // told apart from a collected one.
        if (value == null) {
            throw new NullPointerException("value is null");
        }
        final Map<String, ValueRef<T>> delegate = this.delegate;
        final Lock lock = writeLock;
        lock.lock();
        try {
            // The check and the later put happen under one write lock, so no other thread can
            // insert this key in between.
            if (delegate.containsKey(key)) {
                final ValueRef<T> ref = delegate.get(key);
                final T oldValue = ref.get();
                // A collected value counts as absent. The new value takes the slot, and null is
                // returned as for a fresh insert.
                if (oldValue == null) {
                    // the reference has been collected... we can treat it as if it weren't there
                    delegate.put(key, new ValueRef<T>(value));
                    return null;
                } else {
                    return oldValue;
                }
            } else {
                delegate.put(key, new ValueRef<T>(value));
                return null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean remove(final Object key, final Object value) {
        final Map<String, ValueRef<T>> delegate = this.delegate;
        final Lock lock = writeLock;
        lock.lock();
        try {
            final ValueRef<T> ref = delegate.get(key);
            if (ref == null) {
                return false;
            } else {
                final T oldValue = ref.get();
                // The stale entry is dropped here too, even though the call reports that nothing
                // matched.
                if (oldValue == null) {
                    // the reference has been collected... we can treat it as if it weren't there
                    delegate.remove(key);
                    return false;
                } else {
                    // Identity comparison: a value that is equal but is a different object does
                    // not remove the entry.
                    if (oldValue != value) {
                        return false;
                    } else {
                        delegate.remove(key);
                        return true;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}  This implementation is not supported.
     */
    public boolean replace(final String key, final T oldValue, final T newValue) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}  This implementation is not supported.
     */
    public T replace(final String key, final T value) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public int size() {
        final Lock lock = readLock;
        lock.lock();
        try {
            // This count includes entries whose values were collected but not yet removed.
            return delegate.size();
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isEmpty() {
        final Lock lock = readLock;
        lock.lock();
        try {
            return delegate.isEmpty();
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsKey(final Object key) {
        final Lock lock = readLock;
        lock.lock();
        try {
            return delegate.containsKey(key);
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsValue(final Object value) {
        final Lock lock = readLock;
        lock.lock();
        try {
            return delegate.containsValue(new ValueRef<Object>(value));
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public T get(final Object key) {
        final Lock lock = readLock;
        lock.lock();
        try {
            final ValueRef<T> ref = delegate.get(key);
            // Returns null both for an unknown key and for a key whose value was collected.
            // containsKey stays true in the second case.
            return ref == null ? null : ref.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public T put(final String key, final T value) {
        if (value == null) {
            throw new NullPointerException("value is null");
        }
        final Lock lock = writeLock;
        lock.lock();
        try {
            final ValueRef<T> ref = delegate.put(key, new ValueRef<T>(value));
            // The old value may already have been collected, so a replaced entry can still return
            // null.
            return ref == null ? null : ref.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}
     */
    public T remove(final Object key) {
        final Lock lock = writeLock;
        lock.lock();
        try {
            final ValueRef<T> ref = delegate.remove(key);
            return ref == null ? null : ref.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}  This implementation is not supported.
     */
    public void putAll(final Map<? extends String, ? extends T> t) {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public void clear() {
        final Lock lock = writeLock;
        lock.lock();
        try {
            delegate.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}  This implementation is not supported.
     */
    public Set<String> keySet() {
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    public Collection<T> values() {
        final Lock lock = readLock;
        lock.lock();
        try {
            final Collection<ValueRef<T>> refs = delegate.values();
            final List<T> result = new ArrayList<T>();
            for (ValueRef<T> ref : refs) {
                // Collected values are skipped, so the result can be smaller than size().
                final T referent = ref.get();
                if (referent != null) {
                    result.add(referent);
                }
            }
            // The result is a snapshot taken under the read lock. It holds strong references,
            // which keep those values alive while the caller holds it.
            return Collections.unmodifiableCollection(result);
        } finally {
            lock.unlock();
        }
    }

    /**
     * {@inheritDoc}  This implementation is not supported.
     */
    public Set<Entry<String, T>> entrySet() {
        throw new UnsupportedOperationException();
    }
}
