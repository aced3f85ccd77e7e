/*
 * Pairs a non-null status with an optional payload, both fixed at construction. The static
 * factories cover failures without data and success with data.
 */
package xmg.mobilebase.almighty.bean;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class AlmightyAiResponse<T> {
    @NonNull
    protected final AlmightyAiStatus status;
    @Nullable
    protected final T data;

    public AlmightyAiResponse(@NonNull AlmightyAiStatus status, @Nullable T data) {
        this.status = status;
        this.data = data;
    }

        /**
         * Builds the status from the code alone, so bizCode is 0, msg is empty and data is null.
         */
        @NonNull
    public static <T> AlmightyAiResponse<T> ofCode(@NonNull AlmightyAiCode code) {
        return new AlmightyAiResponse<>(new AlmightyAiStatus(code), null);
    }

    @NonNull
    public static <T> AlmightyAiResponse<T> ofStatus(@NonNull AlmightyAiStatus status) {
        return new AlmightyAiResponse<>(status, null);
    }

    @NonNull
    public static <T> AlmightyAiResponse<T> ofSuccess(@Nullable T data) {
        // A success can still carry null data, since data is nullable.
        return new AlmightyAiResponse<>(new AlmightyAiStatus(AlmightyAiCode.SUCCESS), data);
    }


    @NonNull
    public AlmightyAiStatus getStatus() {
        return status;
    }

    @Nullable
    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "AlmightyAiResponse{" +
                "code=" + status +
                ", data=" + data +
                '}';
    }
}
