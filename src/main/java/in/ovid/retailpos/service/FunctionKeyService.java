/*
 * Sits over FunctionKeyBindingRepository to map function keys to screen ids: it lists and looks up
 * bindings, checks the key name before binding one, and rebuilds the whole set from
 * FunctionKeySeed on reset.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.database.seed.FunctionKeySeed;
import in.ovid.retailpos.model.FunctionKeyBinding;
import in.ovid.retailpos.repository.FunctionKeyBindingRepository;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FunctionKeyService {

    private final FunctionKeyBindingRepository functionKeyBindingRepository =
            new FunctionKeyBindingRepository();

    public List<FunctionKeyBinding> listFunctionKeys() throws SQLException {
        return functionKeyBindingRepository.findAll();
    }

    public String findScreenId(String functionKey) throws SQLException {
        return functionKeyBindingRepository.findScreenIdByFunctionKey(functionKey);
    }

    public void setFunctionKey(String functionKey, String screenId) throws SQLException {
        // Accepts only F1 to F12 with an upper-case F, so F0, F13 and f5 are rejected; screenId is
        // passed on without checks.
        if (functionKey == null || !functionKey.matches("F(?:[1-9]|1[0-2])")) {
            throw new IllegalArgumentException("Choose a function key from F1 to F12.");
        }
        functionKeyBindingRepository.bind(functionKey, screenId);
    }

    public void resetDefaults() throws SQLException {
        Map<String, String> defaults = FunctionKeySeed.getFunctionKeyScreens();
        List<FunctionKeyBinding> bindings = new ArrayList<>();
        // Every seeded key and screen pair becomes one binding, in the map's iteration order,
        // before the full list goes to replaceAll.
        defaults.forEach((functionKey, screenId) ->
                bindings.add(new FunctionKeyBinding(functionKey, screenId)));

        functionKeyBindingRepository.replaceAll(bindings);
    }
}
