/*
 * Validates the RAML at the configured raml value when Mule initialises this object, then builds
 * the model that getApi hands to RamlProxy; getApi gives null before initialise.
 */
package com.garletia.gateway.apikit.raml;

import java.util.List;

import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.config.i18n.CoreMessages;
import org.raml.model.Raml;
import org.raml.parser.rule.ValidationResult;
import org.raml.parser.visitor.RamlDocumentBuilder;
import org.raml.parser.visitor.RamlValidationService;

public class RamlProxyConfiguration implements Initialisable
{

    private String name;
    private String raml;
    private Raml api;

    @Override
    public void initialise() throws InitialisationException {
        List<ValidationResult> results = RamlValidationService.createDefault().validate(raml);
        if (!ValidationResult.areValid(results)) {
            // The message quotes the raml value and the validation results, so a failed start
            // names the RAML that was given.
            throw new InitialisationException(CoreMessages.createStaticMessage("Invalid RAML " + raml + ": " + results), this);
        }
        api = new RamlDocumentBuilder().build(raml);
    }

    public Raml getApi() {
        return api;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRaml(String raml) {
        this.raml = raml;
    }
}
