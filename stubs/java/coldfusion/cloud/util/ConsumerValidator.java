package coldfusion.cloud.util;

import coldfusion.cloud.validator.Validator;

import java.util.List;
import java.util.function.BiConsumer;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Stand-in for the host server's pairing of one field's setter with its validators. */
@Getter
@RequiredArgsConstructor
public class ConsumerValidator<T> {

    private final BiConsumer<T, Object> setter;

    private final List<Validator> validators;
}
