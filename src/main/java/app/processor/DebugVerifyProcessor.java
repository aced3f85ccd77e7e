/*
 * Annotation processor that declares the debug and verify options. Its process method does no work
 * and returns true; under the javax.annotation.processing contract, that claims the annotations it
 * is handed.
 */
package app.processor;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedOptions;
import javax.lang.model.element.TypeElement;

/**
 * Annotation processor accepting the "debug" and "verify" options.
 */
@SupportedOptions({ "debug", "verify" })
public class DebugVerifyProcessor extends AbstractProcessor {

  // The synchronized wrapper lets adds from several threads go in without corrupting the list.
  private final List<String> collectedNames = Collections.synchronizedList(new ArrayList<String>());

  // HashMultimap keeps each key–value pair at most once, so repeated entries collapse.
  private final Multimap<String, String> dependencies = HashMultimap.create();

  @Override
  public boolean process(final Set<? extends TypeElement> annotations, final RoundEnvironment roundEnv) {
    return true;
  }
}
