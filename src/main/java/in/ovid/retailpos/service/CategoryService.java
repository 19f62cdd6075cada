/*
 * Validates categories and passes reads and writes to a CategoryRepository created once per
 * service instance. save runs its checks in a fixed order: it first trims the name and rejects a
 * self-parent, then checks the perishability settings through ExpiryStockService, then checks that
 * the name is unique under the parent. For an existing row it also walks the ancestors to reject
 * cycles, and only then inserts or updates. activate and deactivate only require an entry that has
 * an id, and pass that id on. Each check reports failure with IllegalArgumentException, while
 * database errors surface as SQLException.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.model.SettingsEntry;
import in.ovid.retailpos.repository.CategoryRepository;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CategoryService {

    private final CategoryRepository repository = new CategoryRepository();

    public List<SettingsEntry> findAll() throws SQLException {
        return repository.findAll();
    }

    public List<SettingsEntry> findActive() throws SQLException {
        return repository.findActive();
    }

    public SettingsEntry findById(Long id) throws SQLException {
        return repository.findById(id);
    }

    public SettingsEntry findByName(String name) throws SQLException {
        return repository.findByName(name);
    }

    public void save(SettingsEntry entry) throws SQLException {
        // Runs first so that null or blank entries fail before any query, and so that the
        // uniqueness check below sees the trimmed name.
        normalizeAndValidate(entry);
        ExpiryStockService.validatePerishabilitySettings(entry.getPerishabilityMode(), entry.getShelfLifeDays());

        // Names are unique per parent; the id is passed so an edited category is not counted
        // against itself.
        if (repository.isNameTaken(
                entry.getName(),
                entry.getParentId(),
                entry.getId()
        )) {
            throw new IllegalArgumentException(
                    "A category with this name already exists under "
                            + "the selected parent category."
            );
        }

        // The ancestor walk needs the category's own id, so that it can detect a chosen parent
        // that leads back to this category.
        if (entry.getId() != null) {
            ensureNoCircularParent(entry);
        }

        // A null id marks a new category, which is always saved as enabled.
        if (entry.getId() == null) {
            entry.setEnabled(true);
            repository.insert(entry);
        } else {
            repository.update(entry);
        }
    }

    public void activate(SettingsEntry entry) throws SQLException {
        if (entry == null || entry.getId() == null) {
            throw new IllegalArgumentException(
                    "Please select a category first."
            );
        }

        repository.activate(entry.getId());
    }

    public void deactivate(SettingsEntry entry) throws SQLException {
        if (entry == null || entry.getId() == null) {
            throw new IllegalArgumentException(
                    "Please select a category first."
            );
        }

        // Only the active flag is cleared, so the row is kept.
        repository.deactivate(entry.getId());
    }

    /**
     * Trims the name in place, so callers see the stored form after save. Only a direct
     * self-parent is rejected here; longer loops are left to ensureNoCircularParent.
     */
    private void normalizeAndValidate(SettingsEntry entry) {
        if (entry == null) {
            throw new IllegalArgumentException("Category is required.");
        }

        if (entry.getName() == null || entry.getName().isBlank()) {
            throw new IllegalArgumentException("Category name is required.");
        }

        entry.setName(entry.getName().trim());

        if (entry.getId() != null
                && entry.getId().equals(entry.getParentId())) {
            throw new IllegalArgumentException(
                    "A category cannot be its own parent."
            );
        }
    }

    /**
     * Follows parent links upward from the chosen parent, loading each ancestor from the
     * repository. For example, editing C (id 3) to have parent A (id 1), where A's parent is B (2)
     * and B's parent is C: the walk visits 1, then 2, then reaches 3 and rejects. The visited set
     * ends the walk on an existing cycle that does not pass through this category. An ancestor
     * that cannot be loaded is also rejected.
     */
    private void ensureNoCircularParent(SettingsEntry entry)
            throws SQLException {

        Long currentId = entry.getId();
        Long parentId = entry.getParentId();

        if (parentId == null) {
            return;
        }

        Set<Long> visited = new HashSet<>();
        visited.add(currentId);

        Long walkerId = parentId;
        while (walkerId != null) {
            if (currentId.equals(walkerId)) {
                throw new IllegalArgumentException(
                        "The selected parent would create "
                                + "a circular category hierarchy."
                );
            }

            if (!visited.add(walkerId)) {
                throw new IllegalArgumentException(
                        "The category hierarchy contains "
                                + "a circular reference."
                );
            }

            SettingsEntry walker = repository.findById(walkerId);
            if (walker == null) {
                throw new IllegalArgumentException(
                        "The selected parent category does not exist."
                );
            }

            walkerId = walker.getParentId();
        }
    }
}
