/*
 * Thin service over BrandRepository in which brands are handled as Outlet objects. Lookups and
 * listings pass straight to the repository. Saving validates and trims the name, rejects a name
 * the repository reports as taken, then inserts when there is no id and updates otherwise.
 * Activation and deactivation require a brand that already has an id.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.model.Outlet;
import in.ovid.retailpos.repository.BrandRepository;

import java.sql.SQLException;
import java.util.List;

public class BrandService {
    private final BrandRepository brandRepository = new BrandRepository();

    public List<Outlet> listBrands() throws SQLException { return brandRepository.findAll(); }
    public List<Outlet> listActiveBrands() throws SQLException { return brandRepository.findActive(); }
    /**
     * Returns the same active list as listActiveBrands.
     */
    public List<Outlet> listBrandOptions() throws SQLException { return brandRepository.findActive(); }
    public Outlet findBrand(Long id) throws SQLException { return brandRepository.findById(id); }
    public Outlet findBrandByName(String name) throws SQLException { return brandRepository.findByName(name); }
    public List<Outlet> searchBrands(String text) throws SQLException { return brandRepository.searchActiveByName(text); }

    public void saveBrand(Outlet brand) throws SQLException {
        prepareBrand(brand);
        // The trimmed name is checked together with the brand's id, which is null for a brand not
        // yet stored.
        if (brandRepository.isNameTaken(brand.getName(), brand.getId())) throw new IllegalArgumentException("A brand with this name already exists.");
        // A null id is what makes a brand new; any non-null id goes to update.
        if (brand.getId() == null) brandRepository.insert(brand); else brandRepository.update(brand);
    }
    public void deactivateBrand(Outlet brand) throws SQLException {
        if (brand == null || brand.getId() == null) throw new IllegalArgumentException("Please select a brand first.");
        brandRepository.deactivate(brand.getId());
    }

    public void activateBrand(Outlet brand) throws SQLException {
        if (brand == null || brand.getId() == null) throw new IllegalArgumentException("Please select a brand first.");
        brandRepository.activate(brand.getId());
    }

    /**
     * Trims the name on the caller's object in place, so the trimmed value is what gets stored.
     */
    private void prepareBrand(Outlet brand) {
        if (brand == null) throw new IllegalArgumentException("Brand is required.");
        if (brand.getName() == null || brand.getName().isBlank()) throw new IllegalArgumentException("Brand name is required.");
        brand.setName(brand.getName().trim());
    }
}
