/*
 * Validates an object against its Bean Validation constraints and pairs the violations with code
 * 200 when there are none, or 406 otherwise; errorFrom turns such a pair into readable text.
 */
package com.talrovik.inviu.ag.service.iiot.cmd;

import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Simple wrapper around javax validators.
 */
public class JavaxObjectValidator {
  /**
   * Built once when the class loads; every validate call shares this one validator.
   */
  private final static ValidatorFactory FACTORY = Validation.buildDefaultValidatorFactory();
  private final static Validator VALIDATOR = FACTORY.getValidator();

  public static <T> String errorFrom(Pair<Integer, Set<ConstraintViolation<T>>> result) {
    // Any code other than 200 is rendered as one "path => message" entry per violation, joined by
    // ";\n", so two violations give "a => m1;\nb => m2".
    return result.getLeft() == 200 ? null
        : result.getRight().stream()
            .map(violation -> violation.getPropertyPath() + " => " + violation.getMessage())
            .collect(Collectors.joining(";\n"));
  }

  public static <T> Pair<Integer, Set<ConstraintViolation<T>>> validate(T object) {
    final Set<ConstraintViolation<T>> violations = VALIDATOR.validate(object);
    return Pair.<Integer, Set<ConstraintViolation<T>>>of(violations.isEmpty() ? 200 : 406, violations);
  }
}
