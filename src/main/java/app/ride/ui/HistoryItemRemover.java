/*
 * Runs as the edit block of a preferences update. It reads the JSON search history stored under
 * the repository's history key and decodes it into HistoryItem entries. It then drops each entry
 * whose name, latitude and longitude all equal the stored values, and writes the re-encoded list
 * back under the same key. create copies the constructor values into a fresh instance that holds
 * the preferences, and invoke builds one and runs it at once. A missing or undecodable value is
 * treated as an empty history, so the key ends up holding an empty JSON list.
 */
package app.ride.ui;

import androidx.datastore.preferences.core.MutablePreferences;
import com.valvivio.novuto.feature.ride.search.HistoryItem;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Triple;
import kotlin.Unit;
import kotlin.collections.EmptyList;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.serialization.KSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Preferences edit that removes from the stored search history every entry
 * matching the given name, latitude and longitude.
 */
public final class HistoryItemRemover extends SuspendLambda implements Function2<Object, Object, Object> {

    public Object state;
    public final String key;
    public final double latitude;
    public final double longitude;
    public final SearchHistoryRepository store;

    public HistoryItemRemover(SearchHistoryRepository store, String key, double latitude, double longitude,
                              Continuation completion) {
        super(2, completion);
        this.store = store;
        this.key = key;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        HistoryItemRemover remover = new HistoryItemRemover(store, key, latitude, longitude, completion);
        remover.state = value;
        return remover;
    }

    @Override
    public final Object invoke(Object value, Object completion) {
        HistoryItemRemover remover =
                (HistoryItemRemover) create((MutablePreferences)value, (Continuation)completion);
        Unit unit = Unit.INSTANCE;
        remover.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        MutablePreferences prefs = (MutablePreferences)this.state;
        CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the coroutine was resumed with a failure; the body never suspends, so there
        // is no other resume point.
        ResultKt.throwOnFailure(result);

        SearchHistoryRepository repo = this.store;
        String raw = (String)prefs.get(repo.historyKey);
        EmptyList empty = EmptyList.INSTANCE;
        List items = empty;

        // With no stored string the history stays the empty list and the loop below does nothing.
        if (raw != null) {
            Object decoded;
            kotlinx.serialization.json.Json codec = repo.getJson();
            try {
                codec.getClass();
                KSerializer serializer = HistoryItem.Companion.serializer();
                decoded = (List) codec.decodeFromString(kotlinx.serialization.builtins.BuiltinSerializersKt.ListSerializer(serializer), raw);
            } catch (Throwable e) {
                // Any decode error, malformed JSON included, is captured as a failure instead of
                // propagating out of the edit.
                decoded = ResultKt.createFailure(e);
            }
            // A failure becomes the empty list, so stored data that cannot be decoded is
            // overwritten rather than kept.
            Object parsed = decoded instanceof Result.Failure ? empty : decoded;
            if (parsed != null) {
                items = (List)parsed;
            }
        }

        // Build a compound identifier from name + lat + lng
        Object emptyList = new Triple(this.key, new Double(this.latitude), new Double(this.longitude));
        List filtered = new ArrayList();

        int i = 0;
        while (true) {
            int size = items.size();
            if (i >= size) break;
            Object item = items.get(i);
            HistoryItem histItem = (HistoryItem)item;
            // Triple equality compares the name with equals and each coordinate as a boxed Double,
            // so matches are exact: 45.0 and 45.0000001 differ, and so do 0.0 and -0.0. With
            // stored entries A(1.0, 2.0), B(1.0, 2.0) and A(1.0, 2.0) and a target of A, 1.0, 2.0,
            // both A entries are dropped and only B is kept.
            Object comparison = new Triple(histItem.getName(), new Double(histItem.getLat()),
                                           new Double(histItem.getLng()));
            if (!(comparison.equals(emptyList))) {
                filtered.add(item);
            }
            i++;
        }

        // Re-encode the filtered list
        kotlinx.serialization.json.Json codec = repo.getJson();
        codec.getClass();
        KSerializer serializer = HistoryItem.Companion.serializer();
        // Encoding uses the same list serializer as decoding, so the two sides must change
        // together.
        String encoded = codec.encodeToString(kotlinx.serialization.builtins.BuiltinSerializersKt.ListSerializer(serializer), filtered);
        // Replaces the whole stored list; the kept entries stay in their original order.
        prefs.set(repo.historyKey, encoded);
        return Unit.INSTANCE;
    }
}
